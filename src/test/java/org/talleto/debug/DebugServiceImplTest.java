/*
 * Starts one program for the class and drives its debug service bean. The first test raises a
 * logger's level for a short time and waits for it to come back by itself, then checks that a
 * later change overrides an earlier one, that an early restore returns to the original level, and
 * that a zero duration or a missing level map is refused. The second test asks for a thread dump
 * of this server.
 */
package org.talleto.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.debug.threads.SingleThreadDump;
import org.talleto.exception.http.BadRequestException;
import org.talleto.test.TestProgram;

class DebugServiceImplTest {
    static TestProgram program;
    static DebugServiceImpl debug;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        debug = program.bean(DebugServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void logLevelsChangeForTheirTimeAndAreRestoredEarlyOnRequest() throws Exception {
        String logger = "org.talleto.debug.probe";
        String original = debug.getLogLevelFromClass(logger);
        debug.changeLogLevel(new DebugLevelConfig(Map.of(logger, Level.TRACE), 1));
        assertEquals("TRACE", debug.getLogLevelFromClass(logger));
        // Polls every 100 ms for at most 1200 rounds, about two minutes, until the one-unit change
        // has run out.
        for (int i = 0; i < 1200 && !original.equals(debug.getLogLevelFromClass(logger)); i++) {
            Thread.sleep(100);
        }
        assertEquals(original, debug.getLogLevelFromClass(logger), "restored after the timer");

        debug.changeLogLevel(new DebugLevelConfig(Map.of(logger, Level.ERROR), 600));
        // The second change replaces the ERROR level while both durations are still running.
        debug.changeLogLevel(new DebugLevelConfig(Map.of(logger, Level.WARN), 600));
        assertEquals("WARN", debug.getLogLevelFromClass(logger));
        // Restoring returns to the level from before both changes, not to ERROR.
        debug.restoreDebugSettings();
        assertEquals(original, debug.getLogLevelFromClass(logger));

        assertThrows(BadRequestException.class, () -> debug.changeLogLevel(new DebugLevelConfig(Map.of(logger, Level.TRACE), 0)));
        assertThrows(BadRequestException.class, () -> debug.changeLogLevel(new DebugLevelConfig(null, 5)));
        // The refused requests left the level untouched.
        assertEquals(original, debug.getLogLevelFromClass(logger));
    }

    @Test
    void threadDumpOfThisServerOnly() {
        List<SingleThreadDump> dumps = debug.generateThreadDump(true).getThreadDumps();
        assertEquals(1, dumps.size(), "no other nodes");
        // The single dump is named after the program's server id.
        assertEquals(program.context().getServerId(), dumps.get(0).serverName());
        // The dump includes this test's own thread, its name in double quotes.
        assertTrue(dumps.get(0).dump().contains('"' + Thread.currentThread().getName() + '"'));
    }
}
