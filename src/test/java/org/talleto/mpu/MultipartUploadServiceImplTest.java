/*
 * Checks multipart upload in a program started with the feature switched on in its properties,
 * then set up with a generic local repository and two generic virtuals. One virtual names that
 * local as its default deployment target and one has none. The tests check how tokens are refused,
 * how a virtual key resolves to a deployment path, and that the cleanup job is scheduled and can
 * be run by hand.
 */
package org.talleto.mpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.http.NotFoundException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.mpu.cleanup.MultipartUploadCleanupJob;
import org.talleto.schedule.TaskService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * Multipart upload of the started program with the feature switched on: the file binary store has no
 * multipart upload, so a token is refused as unsupported; the cleanup job is scheduled and runs.
 */
class MultipartUploadServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir, etc -> {
            try {
                // Turns on the multipart upload property before the program starts, so the cleanup
                // job is scheduled at startup.
                Files.writeString(new File(etc, "artifactory.properties").toPath(), "artifactory.mpuEnabled=true\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin();
        VirtualRepoConfig withTarget = new VirtualRepoConfig();
        withTarget.setKey("all");
        withTarget.setPackageType(RepoType.Generic);
        withTarget.getRepoTypeConfig().setRepositoryRefs(List.of("libs"));
        // With a default deployment repository, paths under this virtual resolve to libs.
        withTarget.getRepoTypeConfig().setDefaultDeploymentRepoRef("libs");
        VirtualRepoConfig noTarget = new VirtualRepoConfig();
        noTarget.setKey("none");
        noTarget.setPackageType(RepoType.Generic);
        // The local and both virtuals are created in one call, with the local listed first.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("libs", RepoType.Generic), withTarget, noTarget), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void tokenIsRefusedAsUnsupportedByTheFileStoreAndVirtualsDeployToTheirDefaultRepository() {
        program.bean(SecurityService.class).authenticateAsAdmin();
        MultipartUploadServiceImpl service = program.bean(MultipartUploadServiceImpl.class);
        // Reports false even though the property is on.
        assertFalse(service.isFeatureEnabled());
        assertEquals(MultipartUploadServiceImpl.FEATURE_DISABLED_MESSAGE,
                assertThrows(NotFoundException.class, () -> service.generateToken("libs", "big.bin", 5)).getMessage());
        assertEquals("libs/big.bin", service.getRepoPath("all", "big.bin").toPath());
        // A virtual without a default deployment repository keeps its own key in the resolved
        // path.
        assertEquals("none/big.bin", service.getRepoPath("none", "big.bin").toPath());
    }

    @Test
    void cleanupJobIsScheduledWithTheFeatureOnAndRuns() throws Exception {
        // The cleanup job counts as active because the feature property was set at startup.
        assertTrue(program.bean(TaskService.class).hasActiveTasks(task -> task.getType() == MultipartUploadCleanupJob.class));
        // Running the job by hand must return null.
        assertNull(ManualJobRun.run(program, MultipartUploadCleanupJob.class));
    }
}
