/*
 * Starts a program with a GC events cleanup delay of 300, then, as admin, creates a generic local
 * repository libs and the trash repository. The test deploys three files, two with the same
 * content, and deletes files from libs and from auto-trashcan/libs. It polls until the binary no
 * file refers to is gone and no events are left. Binaries are looked up by the SHA-1 hex of the
 * deployed strings.
 */
package org.talleto.storage.cleanup.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.checksum.ChecksumType;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos;
import org.talleto.storage.binstore.service.ArtifactoryBinaryServiceImpl;
import org.talleto.test.TestProgram;

/**
 * The event-based binary GC of the started program: deleting a file records a storage event, a delayed
 * trigger runs the GC queue, which deletes the binaries no file refers to any more and then the events.
 */
class StorageEventsGcTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.gcEventsCleanupDelayMillis=300\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Admin authentication comes before the repository upsert.
        program.bean(SecurityService.class).authenticateAsAdmin();
        // Both repositories go in one bulk call; the trash repository exists so the later deletes
        // under auto-trashcan/libs have a repository to act on.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(
                List.of(LocalRepoConfig.create("libs", RepoType.Generic),
                        LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void deletedFilesBinaryIsCollectedByTheEventsQueueUnlessAnotherFileStillRefersToIt() throws Exception {
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        ArtifactoryBinaryServiceImpl binaries = program.bean(ArtifactoryBinaryServiceImpl.class);
        StorageEventsQueueConfigurationRegistrar gc = program.bean(StorageEventsQueueConfigurationRegistrar.class);
        StorageEventsServiceImpl events = program.bean(StorageEventsServiceImpl.class);
        // gone has one file, a.bin; kept has two, b.bin and c.bin.
        String gone = DigestUtils.sha1Hex("events gc: only copy");
        String kept = DigestUtils.sha1Hex("events gc: two copies");
        for (String[] file : new String[][]{{"a.bin", "events gc: only copy"}, {"b.bin", "events gc: two copies"},
                {"c.bin", "events gc: two copies"}}) {
            assertFalse(repositories.deploy(RepoPathFactory.create("libs", file[0]),
                    new ByteArrayInputStream(file[1].getBytes(StandardCharsets.UTF_8))).isError());
        }
        // a.bin and b.bin are deleted from both places but c.bin stays, so kept's content still
        // has a file referring to it.
        for (String path : List.of("libs/a.bin", "libs/b.bin", "auto-trashcan/libs/a.bin", "auto-trashcan/libs/b.bin")) {
            assertFalse(repositories.undeploy(RepoPathFactory.create(path), false, false).isError());
        }
        // The GC runs asynchronously after the delay, so both conditions are polled: first the
        // binary disappears, then the events are cleared.
        awaitTrue(() -> binaries.findBinary(ChecksumType.sha1, gone) == null);
        awaitTrue(() -> events.getEventsCount() == 0);
        // The filestore keeps a binary under a folder named by the first two hex characters of its
        // SHA-1, so a checksum starting ab lives at ab/ followed by the full checksum.
        assertFalse(new File(binaries.getFilestoreDir(), gone.substring(0, 2) + "/" + gone).exists());
        assertNotNull(binaries.findBinary(ChecksumType.sha1, kept));
        // Exactly one binary is deleted, and the cleaned bytes equal its content length: "events
        // gc: only copy" is 20 ASCII characters, so 20 bytes.
        assertEquals(1, gc.getDeleteBinariesCount());
        assertEquals("events gc: only copy".length(), gc.getCleanedBytes());
        // The four undeploys give at least four events; the check allows more.
        assertTrue(gc.getEventsCount() >= 4);
    }

    /**
     * Checks the condition before each 100 ms sleep, so a condition that is already true returns
     * at once; fails once 120 s have passed.
     */
    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
