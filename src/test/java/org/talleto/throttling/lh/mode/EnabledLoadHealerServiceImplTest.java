/*
 * Starts one program in reactive load-healer mode with low-priority requests capped at two, and
 * drives the healer bean through its modes. Proactive mode refuses the activity over its cap.
 * Simulation lets it run. Mode switches are stored, compared and reverted on time. An outage event
 * blocks flagged activities for the configured 1500 ms. All tests share the program and the
 * healer, and after each test the healer is put back into reactive mode with its activities
 * restored.
 */
package org.talleto.throttling.lh.mode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.exception.LoadHealerException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.system.load.event.SystemLoadEventData;
import org.talleto.system.load.event.SystemLoadState;
import org.talleto.system.load.listener.SystemLoadEventListener;
import org.talleto.test.TestProgram;
import org.talleto.throttling.lh.config.LoadHealerActivity;
import org.talleto.throttling.lh.model.RunningActivityHandler;
import org.talleto.throttling.lh.service.LoadHealerReactiveModeMonitorService;
import org.talleto.throttling.lh.service.LoadHealerService;

/**
 * The load healer of a program started in reactive mode, with a cap of two concurrent low-priority
 * requests read from the shipped activity caps and overridden in the home's properties.
 */
class EnabledLoadHealerServiceImplTest {
    private static final LoadHealerActivity LOW = LoadHealerActivity.QRL_LOW_PRIORITY_REQUESTS;
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static EnabledLoadHealerServiceImpl healer;

    @BeforeAll
    static void start() {
        // A threshold max of 2 is the cap the tests reach with a third running activity. The
        // reactive duration of 1500 ms is how long an outage blocks, and the outage test waits it
        // out.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.load.healer.mode=reactive
                artifactory.lh.qrlLowPriorityRequests.threshold.min=1
                artifactory.lh.qrlLowPriorityRequests.threshold.max=2
                artifactory.loadHealerReactiveModeDurationMs=1500
                """));
        // Fails the start if the healer bean is not the enabled implementation.
        healer = assertInstanceOf(EnabledLoadHealerServiceImpl.class, program.bean(LoadHealerService.class));
    }

    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    @AfterEach
    void backToReactive() {
        // Switching back to reactive, with a revert time an hour away, and then restoring
        // activities keeps one test's mode and reactive flags out of the next test.
        healer.updateMode("reactive", Instant.now().plus(1, ChronoUnit.HOURS));
        healer.restoreActivitiesFromReactiveMode();
    }

    @Test
    void proactiveModeRefusesTheActivityOverItsCapUntilOneEnds() throws Exception {
        // The mode name enabled maps to PROACTIVE, as the mode test shows.
        healer.updateMode("enabled", Instant.now().plus(1, ChronoUnit.HOURS));
        assertEquals(2, healer.getRegisteredActivities().get(LOW.getActivityName()).maxThreshold());
        RunningActivityHandler first = healer.startActivity(LOW);
        RunningActivityHandler second = healer.startActivity(LOW);
        RunningActivityHandler third = healer.startActivity(LOW);
        // Three activities are running against a cap of two: the second is allowed and the third
        // is refused.
        healer.assertAllows(second);
        assertThrows(LoadHealerException.class, () -> healer.assertAllows(third));
        // With three still running, a further run with no resource is refused as well.
        assertThrows(LoadHealerException.class, () -> healer.executeWithActivity(LOW, null, () -> {
        }));
        // another resource of the same activity has a count of its own
        healer.executeWithActivity(LOW, "repo-a", () -> {
        });
        // Closing third and first leaves only second running, which is under the cap, so the next
        // run passes.
        third.close();
        first.close();
        healer.executeWithActivity(LOW, null, () -> {
        });
        second.close();
        // Once every handler is closed, no heavy activity is left.
        assertTrue(healer.getHeavyActivities().isEmpty(), healer.getHeavyActivities().toString());
        // The counter accumulates for the whole program; the two refusals above make it at least
        // 2.
        assertTrue(program.bean(MeterRegistry.class).get("load.healer.blocked.requests")
                .tag("load-healer-running-mode", "PROACTIVE").counter().count() >= 2);
    }

    @Test
    void simulationModeCountsButLetsTheActivityRun() throws Exception {
        healer.updateMode("simulation", Instant.now().plus(1, ChronoUnit.HOURS));
        // Three handlers run against a cap of two: simulation allows the third and does not mark
        // it to decrease the running count.
        try (RunningActivityHandler a = healer.startActivity(LOW); RunningActivityHandler b = healer.startActivity(LOW);
             RunningActivityHandler c = healer.startActivity(LOW)) {
            healer.assertAllows(c);
            assertFalse(c.isShouldDecreaseRunningActivities());
        }
    }

    @Test
    void modeSwitchIsStoredExtendedAndRevertedAtItsTime() throws Exception {
        // Truncated to milliseconds because the stored config holds epoch milliseconds, so the
        // equality below compares like with like.
        Instant revertAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS);
        assertEquals(ModeUpdateStatus.UPDATED, healer.updateMode("enabled", revertAt).status());
        assertEquals("PROACTIVE", healer.getCurrentMode());
        LoadHealerModeConfig stored = program.bean(ConfigsService.class)
                .getConfig(ConfigsServiceKey.ARTIFACTORY_LOAD_HEALER_MODE, LoadHealerModeConfig.class);
        assertEquals(new LoadHealerModeConfig("PROACTIVE", revertAt.toEpochMilli()), stored);
        // The same mode with the same revert time is already active, and a later revert time
        // extends it; proactive and enabled name the same mode.
        assertEquals(ModeUpdateStatus.ALREADY_ACTIVE, healer.updateMode("proactive", revertAt).status());
        assertEquals(ModeUpdateStatus.EXTENDED, healer.updateMode("proactive", revertAt.plusSeconds(60)).status());

        // The revert is 300 ms away, and the 800 ms sleep leaves room for it to run. After that
        // the mode is back to reactive, the mode set in the properties.
        healer.updateMode("simulation", Instant.now().plusMillis(300));
        assertEquals("SIMULATION", healer.getCurrentMode());
        Thread.sleep(800);
        assertEquals("REACTIVE", healer.getCurrentMode());
    }

    @Test
    void outageTurnsFlaggedActivitiesReactiveForItsDuration() throws Exception {
        // The monitor bean is the reactive-mode implementation, which receives system load events.
        SystemLoadEventListener listener = assertInstanceOf(LoadHealerReactiveModeServiceImpl.class,
                program.bean(LoadHealerReactiveModeMonitorService.class));
        // Two open handlers hold the activity at its cap, so every later start is over it.
        try (RunningActivityHandler a = healer.startActivity(LOW); RunningActivityHandler b = healer.startActivity(LOW)) {
            // over the cap in reactive mode: flagged, not refused
            try (RunningActivityHandler c = healer.startActivity(LOW)) {
                healer.assertAllows(c);
            }
            assertTrue(healer.getActivitiesNameForReactiveMode().contains(LOW.getActivityName()));
            // The check above ensures the low-priority activity is flagged for reactive mode
            // before the outage event arrives.
            listener.onSystemLoadEvent(new SystemLoadEventData(SystemLoadState.OUTAGE, System.currentTimeMillis()));
            awaitBlocked(true);
            // Waits out the 1500 ms reactive duration from the properties before expecting the
            // block to lift.
            Thread.sleep(1500);
            awaitBlocked(false);
        }
    }

    /**
     * Polls every 50 ms with a short-lived extra handler until its blocked state matches, or until
     * 3000 ms have passed. Each probe is closed at once, so polling does not raise the running
     * count. At the deadline the assert fails with the last state seen.
     */
    private static void awaitBlocked(boolean blocked) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (true) {
            try (RunningActivityHandler c = healer.startActivity(LOW)) {
                if (c.isBlocked() == blocked || System.currentTimeMillis() > deadline) {
                    assertEquals(blocked, c.isBlocked());
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Wraps the IOException so it can be thrown from inside the etc setup lambda.
     */
    private static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
