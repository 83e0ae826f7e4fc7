package org.talleto.storage.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.checksum.ChecksumType;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.http.BadRequestException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.RepoStatDto;
import org.talleto.repo.RepoStatDto.RepoStatUpdateType;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos;
import org.talleto.sh.cleanup.job.BinaryStoreTrashCleanupGCJob;
import org.talleto.storage.binstore.service.ArtifactoryBinaryServiceImpl;
import org.talleto.storage.checksum.replication.StorageChecksumReplicationModel;
import org.talleto.storage.checksum.replication.StorageChecksumReplicationService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.service.RepoStatsServiceImpl;
import org.talleto.storage.service.StorageMetricCollector;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The storage jobs of the started program on files deployed to a local repository: checksum trust, trash
 * binaries GC, store prune and balance, storage size metric, repository statistics, config persisting.
 */
class StorageJobsTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static InternalRepositoryService repositories;
    static ArtifactoryBinaryServiceImpl binaries;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("all");
        virtual.setPackageType(RepoType.Generic);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("libs"));
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("libs", RepoType.Generic),
                LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic), virtual), false);
        repositories = program.bean(InternalRepositoryService.class);
        binaries = program.bean(ArtifactoryBinaryServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @BeforeEach
    void signIn() {
        program.bean(SecurityService.class).authenticateAsAdmin();
    }

    static String deploy(String path, String content) {
        assertFalse(repositories.deploy(RepoPathFactory.create("libs", path),
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).isError());
        return DigestUtils.sha1Hex(content);
    }

    static void delete(String repoKey, String path) {
        BasicStatusHolder status = repositories.undeploy(RepoPathFactory.create(repoKey, path), false, false);
        assertFalse(status.isError(), status.getStatusMsg());
    }

    @Test
    void checksumTrustIsStoredForAtMostThirtyDaysAndTheCachedCopyLags() {
        StorageChecksumReplicationService service = program.bean(StorageChecksumReplicationService.class);
        assertNull(service.getModel());
        assertFalse(service.getConfigWithCache().canTrustClientChecksums());
        for (Object[] bad : new Object[][]{{null, null}, {false, 1}, {true, 31}, {true, -1}}) {
            assertThrows(BadRequestException.class, () -> service.updateModel(model((Boolean) bad[0], (Integer) bad[1])));
        }
        service.updateModel(model(true, 30));
        assertTrue(service.getConfig().canTrustClientChecksums());
        assertTrue(service.getModel().getCheckBinaryExistenceAllowed());
        assertFalse("N/A".equals(service.getModel().getTrustUntil()));
        assertFalse(service.getConfigWithCache().canTrustClientChecksums());
        service.updateModel(model(true, null));
        assertFalse(service.getConfig().canTrustClientChecksums());
        assertEquals("N/A", service.getModel().getTrustUntil());
    }

    static StorageChecksumReplicationModel model(Boolean allowed, Integer days) {
        StorageChecksumReplicationModel model = new StorageChecksumReplicationModel();
        model.setCheckBinaryExistenceAllowed(allowed);
        model.setDaysToTrust(days);
        return model;
    }

    @Test
    void trashGcJobDeletesTheBinariesOfFilesDeletedFromTheTrashUnlessStillReferenced() throws Exception {
        String gone = deploy("gc/a.bin", "trash gc: only copy");
        String kept = deploy("gc/b.bin", "trash gc: two copies");
        deploy("gc/c.bin", "trash gc: two copies");
        delete("libs", "gc/a.bin");
        delete("libs", "gc/b.bin");
        assertNotNull(binaries.findBinary(ChecksumType.sha1, gone));
        delete("auto-trashcan", "libs/gc/a.bin");
        delete("auto-trashcan", "libs/gc/b.bin");
        assertNotNull(binaries.findBinary(ChecksumType.sha1, gone));
        assertNull(ManualJobRun.run(program, BinaryStoreTrashCleanupGCJob.class));
        assertNull(binaries.findBinary(ChecksumType.sha1, gone));
        assertFalse(new File(binaries.getFilestoreDir(), gone.substring(0, 2) + "/" + gone).exists());
        assertNotNull(binaries.findBinary(ChecksumType.sha1, kept));
        assertTrue(new File(binaries.getFilestoreDir(), kept.substring(0, 2) + "/" + kept).isFile());
    }

    @Test
    void pruneJobDeletesStoreFilesThatNoBinaryRefersToAndBalancingHasNothingToMove() throws Exception {
        String sha1 = deploy("prune/kept.bin", "prune: referenced");
        File stray = new File(binaries.getFilestoreDir(), "ff/ffffffffffffffffffffffffffffffffffffffff");
        Files.createDirectories(stray.getParentFile().toPath());
        Files.writeString(stray.toPath(), "stray");
        assertNull(ManualJobRun.run(program, FilestorePrunerJob.class));
        assertFalse(stray.exists());
        assertTrue(new File(binaries.getFilestoreDir(), sha1.substring(0, 2) + "/" + sha1).isFile());
        assertNull(ManualJobRun.run(program, ShardingBalancerJob.class));
        assertTrue(new File(binaries.getFilestoreDir(), sha1.substring(0, 2) + "/" + sha1).isFile());
    }

    @Test
    void storageMetricJobTakesTheTotalSizeOfTheBinaries() throws Exception {
        deploy("metric/a.bin", "storage metric: 33 bytes of data.");
        assertNull(ManualJobRun.run(program, UpdateStorageMetricJob.class));
        long size = program.bean(StorageMetricCollector.class).get().getStorageSize();
        assertTrue(size >= 33);
        assertEquals(binaries.getBinariesInfo().getBinariesSize(), size);
    }

    @Test
    void repoStatsFlushJobStoresUploadsAndDownloadsAlsoForTheVirtualAndDropsStatsOfUnknownRepos() throws Exception {
        long before = System.currentTimeMillis();
        deploy("stats/a.bin", "repo stats");
        RepoStatsServiceImpl stats = program.bean(RepoStatsServiceImpl.class);
        stats.update("libs", RepoStatUpdateType.DOWNLOAD, "all");
        stats.update("no-such-repo", RepoStatUpdateType.DOWNLOAD, null);
        assertNull(ManualJobRun.run(program, RepoStatsFlushJob.class));
        Map<String, RepoStatDto> byKey = stats.getByKeys(Set.of("libs", "all", "no-such-repo")).stream()
                .collect(Collectors.toMap(RepoStatDto::getRepoKey, stat -> stat));
        assertEquals(Set.of("libs", "all"), byKey.keySet());
        assertTrue(byKey.get("libs").getLastUploaded() >= before && byKey.get("libs").getLastDownloaded() >= before);
        assertTrue(byKey.get("all").getLastDownloaded() >= before);
        assertNull(ManualJobRun.run(program, RepoStatsFlushJob.class));
    }

    @Test
    void statsOfADeletedRepositoryAreDroppedNotFlushedIntoARepositoryOfTheSameKey() throws Exception {
        RepositoryConfigService configs = program.bean(RepositoryConfigService.class);
        configs.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("doomed", RepoType.Generic)), false);
        RepoStatsServiceImpl stats = program.bean(RepoStatsServiceImpl.class);
        stats.update("doomed", RepoStatUpdateType.UPLOAD, null);
        assertFalse(repositories.removeRepository("doomed").isError());
        configs.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("doomed", RepoType.Generic)), false);
        assertNull(ManualJobRun.run(program, RepoStatsFlushJob.class));
        assertTrue(stats.getByKeys(Set.of("doomed")).isEmpty());
    }

    @Test
    void configPersistingJobRewritesStoredRowsOlderThanTheConfigInMemory() throws Exception {
        ArtifactoryJdbcHelper jdbc = program.bean(ArtifactoryJdbcHelper.class);
        long modification = program.bean(RepositoryConfigService.class).getRepoConfigByKey("libs").getModification();
        jdbc.executeUpdate("UPDATE repository_config SET modified = 1 WHERE repo_key = ?", "libs");
        assertNull(ManualJobRun.run(program, RepositoryConfigPersistingJob.class));
        try (ResultSet rs = jdbc.executeSelectForSmallResults("SELECT modified FROM repository_config WHERE repo_key = ?", "libs")) {
            assertTrue(rs.next());
            assertEquals(modification, rs.getLong(1));
        }
    }
}
