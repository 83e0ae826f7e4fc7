/*
 * Tests the system load monitor of a program started with the connectors monitor, the load monitor
 * and the outage self-probe switched on. The probe runs every second with a five-second timeout.
 * One test waits for a probe answer from the program's own port and expects a healthy state from
 * the monitor job. The other swaps in a fixed probe to drive the state to outage and back while a
 * listener records each change.
 */
package org.talleto.system.load.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.security.SecurityService;
import org.talleto.schedule.TaskService;
import org.talleto.system.load.event.SystemLoadState;
import org.talleto.system.load.monitor.job.SystemLoadMonitorJob;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The system load monitor of the started program (switched on, with the outage self-probe): its job is
 * scheduled at start and reads the connectors and the probe, which reaches the program's own port; a probe
 * timeout turns the load state to outage and back, and the listeners hear of each change.
 */
class SystemLoadMonitorServiceTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static boolean scheduledAtStart;
    static SystemLoadMonitorServiceImpl monitor;

    @BeforeAll
    static void start() {
        // Written into etc before start so the monitor and the probe run from the first moment.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.connectors.monitor.enabled=true
                        artifactory.system.load.monitor.enabled=true
                        artifactory.system.load.outage.probe.enabled=true
                        artifactory.system.load.outage.probe.interval.seconds=1
                        artifactory.system.load.outage.probe.timeout.seconds=5
                        """);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin(); // a manual job run is recorded with its user
        // Read before any test runs the job by hand, because ManualJobRun cancels the job's
        // scheduled tasks.
        scheduledAtStart = program.bean(TaskService.class).hasActiveTasks(task -> task.getType() == SystemLoadMonitorJob.class);
        // assertInstanceOf returns the cast bean, which exposes the probe getter and setter used
        // below.
        monitor = assertInstanceOf(SystemLoadMonitorServiceImpl.class, program.bean(SystemLoadMonitorService.class));
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void monitorJobReadsAHealthyLoadWhileTheProbeReachesTheOwnPort() throws Exception {
        assertTrue(scheduledAtStart);
        OutageSelfProbe probe = assertInstanceOf(OutageSelfProbeImpl.class, program.bean(OutageSelfProbe.class));
        // a probe may time out while the program starts or the machine is busy: wait for one that answered
        long since = System.currentTimeMillis();
        long deadline = since + 30_000;
        ProbeResult result = probe.getLatestResult();
        // Polls every 100 ms until a result newer than since has not timed out, or the 30 seconds
        // run out.
        while ((result.timestamp() < since || result.timedOut()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            result = probe.getLatestResult();
        }
        assertTrue(result.timestamp() >= since, "the probe did not run");
        assertFalse(result.timedOut());
        // With a probe that answered, the job finds the load healthy.
        assertNull(ManualJobRun.run(program, SystemLoadMonitorJob.class));
        assertEquals(SystemLoadState.HEALTHY, monitor.getSystemLoadState());
    }

    @Test
    void probeTimeoutTurnsTheLoadToOutageAndBackAndTellsTheListeners() throws Exception {
        List<SystemLoadState> heard = new CopyOnWriteArrayList<>();
        monitor.registerListener(event -> heard.add(event.systemLoadState()));
        OutageSelfProbe real = monitor.getOutageSelfProbe();
        // A one-element array lets the anonymous probe read a flag the test changes later.
        boolean[] timedOut = {true};
        monitor.setOutageSelfProbe(new OutageSelfProbe() {
            public ProbeResult getLatestResult() {
                // Each call carries the current time, so the monitor always reads a fresh result.
                return new ProbeResult(5000, timedOut[0], System.currentTimeMillis());
            }

            public void start() {
            }

            public void stop() {
            }
        });
        try {
            assertNull(ManualJobRun.run(program, SystemLoadMonitorJob.class));
            assertEquals(SystemLoadState.OUTAGE, monitor.getSystemLoadState());
            // A second run with the same timed-out probe keeps OUTAGE and must not tell the
            // listeners again.
            assertNull(ManualJobRun.run(program, SystemLoadMonitorJob.class));
            assertEquals(List.of(SystemLoadState.OUTAGE), heard, "an unchanged state was told again");
            timedOut[0] = false;
            assertNull(ManualJobRun.run(program, SystemLoadMonitorJob.class));
            assertEquals(SystemLoadState.HEALTHY, monitor.getSystemLoadState());
            assertEquals(List.of(SystemLoadState.OUTAGE, SystemLoadState.HEALTHY), heard);
        } finally {
            // The real probe is put back even on failure, so the other test, whatever the order,
            // sees it.
            monitor.setOutageSelfProbe(real);
        }
    }
}
