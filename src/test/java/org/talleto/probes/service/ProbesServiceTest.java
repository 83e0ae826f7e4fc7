/*
 * Drives the probes service of a started program directly, with the liveness window shortened
 * through system.yaml. Setup first records whether the readiness job was scheduled during start,
 * then cancels it. From then on, readiness is re-evaluated only by the tests' own checks and
 * manual runs. The service is cast to its implementation to reach isReady and
 * triggerReadinessCheck. Both tests share one program, so the second test restores the running
 * state in a finally block.
 */
package org.talleto.probes.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.ServiceUnavailableException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.security.SecurityService;
import org.talleto.probes.ProbesService;
import org.talleto.probes.jobs.ReadinessJob;
import org.talleto.schedule.TaskService;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonServiceImpl;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * Readiness and liveness of the started program: the readiness job, scheduled at start, finds it ready and alive;
 * a server that is not running fails readiness at once and liveness only once readiness has failed longer than
 * the window (5 s here); back to running, it is ready again.
 */
class ProbesServiceTest {
    /**
     * A static TempDir field, so the directory already exists when the static start method runs;
     * both tests share it.
     */
    @TempDir
    static File homeDir;
    static TestProgram program;
    /**
     * Captured before cancelTasks, because after that call no readiness task is active anymore.
     */
    static boolean scheduledAtStart;
    static ProbesServiceImpl probes;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "system.yaml").toPath(), """
                        artifactory:
                          probes:
                            liveness:
                              failOnLongFailingReadiness: {failureDurationSecs: 5}
                        """);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin(); // a manual job run is recorded with its user
        TaskService taskService = program.bean(TaskService.class);
        scheduledAtStart = taskService.hasActiveTasks(task -> task.getType() == ReadinessJob.class);
        // Cancelling keeps scheduled readiness runs from changing the ready state while the tests
        // assert on it.
        taskService.cancelTasks(ReadinessJob.class, true); // only the test's runs from here on
        probes = (ProbesServiceImpl) program.bean(ProbesService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void readinessJobFindsTheProgramReadyAndAlive() throws Exception {
        assertTrue(scheduledAtStart);
        assertNull(ManualJobRun.run(program, ReadinessJob.class));
        assertTrue(probes.isReady());
        assertDoesNotThrow(() -> probes.checkReadinessStatus(false));
        assertDoesNotThrow(probes::checkLivenessStatus);
    }

    @Test
    void serverNotRunningFailsReadinessAtOnceAndLivenessAfterTheWindow() throws Exception {
        ArtifactoryServersCommonServiceImpl servers = program.bean(ArtifactoryServersCommonServiceImpl.class);
        // Readiness passes once before the state change, so the failure that follows is a move
        // from ready to not ready.
        probes.checkReadinessStatus(true);
        servers.changeState(ArtifactoryServerState.CONVERTING);
        try {
            ServiceUnavailableException notReady = assertThrows(ServiceUnavailableException.class,
                    () -> probes.checkReadinessStatus(true));
            assertTrue(notReady.getMessage().contains("Artifactory is not running"), notReady.getMessage());
            assertFalse(probes.isReady());
            assertDoesNotThrow(probes::checkLivenessStatus);
            // 6.1 s exceeds the 5 s window set in system.yaml. The triggered check then finds
            // readiness failing for longer than the window, and liveness reports unavailable.
            Thread.sleep(6100);
            probes.triggerReadinessCheck();
            assertThrows(ServiceUnavailableException.class, probes::checkLivenessStatus);
        } finally {
            // Restored in finally so a failed assertion does not leave the shared program in a
            // not-running state.
            servers.changeState(ArtifactoryServerState.RUNNING);
        }
        assertDoesNotThrow(() -> probes.checkReadinessStatus(true));
        assertDoesNotThrow(probes::checkLivenessStatus);
    }
}
