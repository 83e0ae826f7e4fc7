/*
 * Starts the edition without federation but with the virtual-repository and platform federation
 * flags on, and checks that the federation services still refuse or report nothing. Dangling
 * references queued for deferred cleanup survive a replay attempt. The platform federation client
 * follows the service's init and destroy calls.
 */
package org.talleto.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.federation.DeferredDanglingRefCleanupDao.DeferredDanglingRefEntry;
import org.talleto.federation.jfbus.DeferredDanglingRefReplayService;
import org.talleto.federation.pfed.PlatformFederationService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The edition without federation, started with the virtual-repository and platform federation flags on.
 */
class FederationOffTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> {
            try {
                // Both flags are on, so the refusals below come from the edition, not from the
                // settings.
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.virtual.repo.federation.enabled=true\nartifactory.platformFederationFeatureEnabled=true\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void federationServicesAnswerThatFederationIsOff() {
        FederatedRepoService repos = program.bean(FederatedRepoService.class);
        assertFalse(repos.isBinaryTasksEnabled());
        assertThrows(UnsupportedOperationException.class, repos::validateFederationLicenseInstalled);
        assertThrows(UnsupportedOperationException.class, () -> program.bean(FederatedStatusService.class).getFederatedRepoStatuses());
        assertFalse(program.bean(GridService.class).isPartOfGrid());
    }

    @Test
    void deferredDanglingRefsAreKeptWhileTheirCleanupIsRefused() throws Exception {
        DeferredDanglingRefCleanupDao dao = program.bean(DeferredDanglingRefCleanupDao.class);
        dao.upsert("virt", "gone");
        // The second upsert of the same pair leaves one entry, as findAll shows.
        dao.upsert("virt", "gone");
        // The replay is triggered by hand; the sleep then gives any background work time to act
        // before the entry is checked.
        program.bean(DeferredDanglingRefReplayService.class).onContextReady();
        Thread.sleep(1000);
        assertEquals(List.of(new DeferredDanglingRefEntry("virt", "gone")), dao.findAll(), "kept for the next start");
        dao.delete("virt", "gone");
        assertEquals(List.of(), dao.findAll());
    }

    @Test
    void fileListTasksJobRunsWithNoTasks() throws Exception {
        // With no file-list tasks, the manual run yields null.
        assertNull(ManualJobRun.run(program, FileListTasksJob.class));
    }

    @Test
    void platformFederationClientIsBuiltAtStartAndClosedOnDestroy() {
        PlatformFederationService service = program.bean(PlatformFederationService.class);
        assertTrue(service.getPlatformFederationClient().isPresent());
        // destroy() empties the client and init() builds it again, so the test ends with the
        // client present.
        service.destroy();
        assertTrue(service.getPlatformFederationClient().isEmpty());
        service.init();
        assertTrue(service.getPlatformFederationClient().isPresent());
    }
}
