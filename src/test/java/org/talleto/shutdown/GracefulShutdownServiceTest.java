package org.talleto.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.request.GracefulShutdownAware;
import org.talleto.shutdown.GracefulShutdownService.Result;
import org.talleto.test.TestProgram;

/**
 * The graceful shutdown wait of the started program (at most 14 s) polls the program's shutdown-aware beans:
 * it completes once a busy bean turns idle, and gives up at the timeout while one stays busy.
 */
class GracefulShutdownServiceTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static volatile boolean busy;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.gracefulShutdownMaxRequestDurationMillis=14000\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.context().getBeanFactory().registerSingleton("busyWork", (GracefulShutdownAware) () -> !busy);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void waitsForTheBusyBeansAndGivesUpAtTheTimeout() {
        GracefulShutdownService service = program.bean(GracefulShutdownService.class);
        busy = true;
        CompletableFuture.delayedExecutor(7, TimeUnit.SECONDS).execute(() -> busy = false);
        long start = System.nanoTime();
        assertEquals(Result.COMPLETED, service.waitProcessesCompletion());
        // 5 s before the first poll, busy polls until 7 s, 5 s after the idle one
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 12_000);

        busy = true;
        try {
            start = System.nanoTime();
            assertEquals(Result.TIMEOUT, service.waitProcessesCompletion());
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 14_000);
        } finally {
            busy = false;
        }
    }
}
