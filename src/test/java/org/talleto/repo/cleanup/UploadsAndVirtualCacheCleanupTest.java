/*
 * Starts a program and creates, as system, local, virtual and remote repositories of the package
 * types the cleanup jobs act on, plus generic ones that must be left alone. The file helper saves
 * a file and then moves its created and modified times back in the nodes table, and some tests
 * also set a property or download stats that the jobs read. Each test then runs one cleanup job by
 * hand and checks which paths still exist.
 */
package org.talleto.repo.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The HuggingFace and Nix "_uploads" cleanups, the npm virtual cache cleanup and the cleanup of
 * unused files in remote repository caches, on files whose times are moved back in the nodes and
 * stats tables.
 */
class UploadsAndVirtualCacheCleanupTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    static final long HOUR = TimeUnit.HOURS.toMillis(1);
    static TestProgram program;
    static InternalRepositoryService repositoryService;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        repositoryService = program.bean(InternalRepositoryService.class);
        // The repositories are created inside doAsSystem rather than under an admin login.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("hf-local", RepoType.HuggingFaceML),
                LocalRepoConfig.create("nix-local", RepoType.Nix),
                LocalRepoConfig.create("generic-local", RepoType.Generic),
                virtual("npm-virtual", RepoType.Npm), virtual("generic-virtual", RepoType.Generic),
                remote("cleaned-remote", 24), remote("kept-remote", 0)), false));
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static VirtualRepoConfig virtual(String key, RepoType type) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(type);
        return virtual;
    }

    static RemoteRepoConfig remote(String key, int unusedArtifactsCleanupPeriodHours) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(RepoType.Generic);
        remote.getRepoTypeConfig().setUrl("http://localhost:1/upstream");
        // cleaned-remote gets a 24 hour period and kept-remote gets 0.
        remote.getRepoTypeConfig().setUnusedArtifactsCleanupPeriodHours(unusedArtifactsCleanupPeriodHours);
        return remote;
    }

    /**
     * Stores the file (in a virtual repository's cache too) with its created and modified times the
     * given age back.
     */
    static RepoPath file(String repoKey, String path, long age) throws Exception {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        repositoryService.saveFileInternal(repoPath, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
        // Splits the repo path into the node_path and node_name columns the UPDATE matches on.
        String[] pathAndName = NodesDaoImpl.pathAndName(repoPath);
        long time = System.currentTimeMillis() - age;
        // Exactly one row must change, proving the UPDATE hit the file's node. For example, an age
        // of 2 * HOUR sets both times 7,200,000 ms before now.
        assertEquals(1, program.bean(ArtifactoryJdbcHelper.class).executeUpdate("UPDATE nodes SET created = ?, modified = ? "
                + "WHERE repo = ? AND node_path = ? AND node_name = ?", time, time, repoKey, pathAndName[0], pathAndName[1]));
        return repoPath;
    }

    static RepoPath hfFile(String repoKey, String path, long updatedAge) throws Exception {
        // The node times stay current. The age is carried only in the hf_last_updated property, as
        // epoch milliseconds.
        RepoPath repoPath = file(repoKey, path, 0);
        program.bean(PropertiesService.class).addProperties(repoPath, "hf_last_updated",
                List.of(String.valueOf(System.currentTimeMillis() - updatedAge)), false);
        return repoPath;
    }

    static void assertKept(List<RepoPath> kept, List<RepoPath> gone) {
        // Compares filtered lists, so a failure names exactly which path was wrongly deleted or
        // kept.
        assertEquals(kept, kept.stream().filter(repositoryService::exists).toList(), "kept");
        assertEquals(List.of(), gone.stream().filter(repositoryService::exists).toList(), "deleted");
    }

    @Test
    void huggingFaceCleanupDeletesUploadsNotUpdatedForAnHour() throws Exception {
        RepoPath old = hfFile("hf-local", "models/bert/_uploads/part-1", 2 * HOUR);
        RepoPath recent = hfFile("hf-local", "models/bert/_uploads/part-2", HOUR / 2);
        RepoPath outsideUploads = hfFile("hf-local", "models/bert/main/weights.bin", 2 * HOUR);
        RepoPath otherType = hfFile("generic-local", "models/bert/_uploads/part-1", 2 * HOUR);
        assertNull(ManualJobRun.run(program, HuggingFaceUploadsFolderCleanupJob.class));
        // part-1 was last updated 2 hours ago, past the hour, and is deleted. part-2 at 30 minutes
        // stays. The file outside _uploads stays, and so does the same path in the generic
        // repository.
        assertKept(List.of(recent, outsideUploads, otherType), List.of(old));
    }

    @Test
    void nixCleanupDeletesUploadsCreatedOverAnHourAgo() throws Exception {
        // Here the age comes from the node's created time, not from a property.
        RepoPath old = file("nix-local", "nar/_uploads/abc.nar.xz", 2 * HOUR);
        RepoPath recent = file("nix-local", "nar/_uploads/def.nar.xz", HOUR / 2);
        RepoPath outsideUploads = file("nix-local", "nar/abc.nar.xz", 2 * HOUR);
        RepoPath otherType = file("generic-local", "nar/_uploads/abc.nar.xz", 2 * HOUR);
        assertNull(ManualJobRun.run(program, NixUploadsFolderCleanupJob.class));
        assertKept(List.of(recent, outsideUploads, otherType), List.of(old));
    }

    /**
     * Non-audit files expire after a day, audit files (under .security) after an hour.
     */
    @Test
    void npmVirtualCacheCleanupDeletesExpiredFilesByTheirScopesTtl() throws Exception {
        RepoPath oldTarball = file("npm-virtual", "lodash/-/lodash-4.17.21.tgz", 25 * HOUR);
        RepoPath tarball = file("npm-virtual", "react/-/react-18.2.0.tgz", 2 * HOUR);
        RepoPath oldAudit = file("npm-virtual", ".security/audit/a1.json", 2 * HOUR);
        RepoPath audit = file("npm-virtual", ".security/audit/a2.json", HOUR / 2);
        RepoPath otherType = file("generic-virtual", "lodash/-/lodash-4.17.21.tgz", 25 * HOUR);
        assertNull(ManualJobRun.run(program, VirtualCacheCleanupJob.class));
        // Trace: the 25 hour tarball passes the one day limit and is deleted, while the 2 hour
        // tarball stays. The 2 hour audit file passes the one hour limit and is deleted, while the
        // 30 minute one stays. The generic virtual is not cleaned.
        assertKept(List.of(tarball, audit, otherType), List.of(oldTarball, oldAudit));
    }

    /**
     * A cached file is unused when last downloaded, or never downloaded and created, longer ago
     * than its remote repository's period; a period of 0 keeps every file.
     */
    @Test
    void artifactCleanupDeletesCachedFilesUnusedForTheRepositorysPeriod() throws Exception {
        RepoPath downloadedLongAgo = file("cleaned-remote-cache", "lib/a.jar", 48 * HOUR);
        // Records a download 30 hours ago, older than the 24 hour period, so the file counts as
        // unused.
        program.bean(StatsService.class).fileDownloaded(downloadedLongAgo, "u", System.currentTimeMillis() - 30 * HOUR, false);
        RepoPath downloadedLately = file("cleaned-remote-cache", "lib/b.jar", 48 * HOUR);
        // A download 1 hour ago keeps this file, even though it was created 48 hours ago.
        program.bean(StatsService.class).fileDownloaded(downloadedLately, "u", System.currentTimeMillis() - HOUR, false);
        // Never downloaded, so its 48 hour creation time counts, and it is deleted.
        RepoPath neverDownloaded = file("cleaned-remote-cache", "lib/c.jar", 48 * HOUR);
        RepoPath noPeriod = file("kept-remote-cache", "lib/a.jar", 48 * HOUR);
        // The cleanup job is already scheduled as an active task before it is run by hand.
        assertTrue(program.bean(TaskService.class).hasActiveTasks(task -> task.getType() == ArtifactCleanupJob.class));
        assertNull(ManualJobRun.run(program, ArtifactCleanupJob.class));
        assertKept(List.of(downloadedLately, noPeriod), List.of(downloadedLongAgo, neverDownloaded));
    }
}
