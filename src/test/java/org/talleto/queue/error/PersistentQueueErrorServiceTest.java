/*
 * Runs a started program with one generic local repository and a queue registered on it, whose
 * handler fails every path containing "bad". The program, the queue and the list of tried paths
 * are static and shared by the test. The test moves one error through its whole life: it is
 * stored, it is held back, it is recovered, and it is dropped. trigger() hands work to the
 * program's triggering work queue and blocks until that queue is idle, so each check after it sees
 * a finished run. The program clock is moved ahead to pass the back-off and is always restored.
 */
package org.talleto.queue.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jfrog.common.ClockUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventException;
import org.talleto.event.queue.QueueStatus;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.model.LocalRepoConfig;
import org.talleto.queue.execution.PersistentQueueWorkQueueInfoConfig;
import org.talleto.queue.register.PersistentQueueRegistrationService;
import org.talleto.queue.register.RepoAndCursor;
import org.talleto.queue.services.PersistentQueueImpl;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.test.TestProgram;
import org.talleto.workqueue.AsyncWorkQueueServiceImpl;
import org.talleto.workqueue.WorkItem;
import org.talleto.workqueue.WorkQueue;

/**
 * The error store of a persistent queue of the started program (at most 2 tries, overflow at 1 error): a failed
 * event is kept as an error that flags the queue as erroneous and overflowing, recovery makes it due at once,
 * and an error that fails its last try is dropped and not tried again.
 */
class PersistentQueueErrorServiceTest {
    static final String REPO = "errors-local";
    /**
     * The handler runs on the program's triggering workers while the test thread clears and reads
     * the list, so the list must be thread-safe.
     */
    static final List<String> tried = new CopyOnWriteArrayList<>();

    @TempDir
    static File homeDir;
    static TestProgram program;
    static PersistentQueueImpl queue;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(
                List.of(LocalRepoConfig.create(REPO, RepoType.Generic)), false);
        // The cursor type must match the one passed to triggerQueues and the one in RepoAndCursor;
        // otherwise the trigger and the erroneous-queue lookup would miss this queue.
        QueueConfiguration configuration = QueueConfiguration.builder()
                .cursorType(QueueCursorType.INCREMENTAL_INDEX)
                .implementor(PersistentQueueErrorServiceTest::handle)
                .maxErrorRetries(2)
                .errorOverflowLimit(1)
                .build();
        queue = new PersistentQueueImpl(configuration, REPO);
        // Registering under REPO is what lets QueueTriggeringService find the queue when REPO is
        // triggered.
        program.bean(PersistentQueueRegistrationService.class).register(REPO, configuration, queue);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Each path is recorded before the check, so a failed attempt still shows in tried. The throw
     * stops the batch, so events after the first bad one are not recorded.
     */
    static void handle(List<? extends QueueEvent> events, String key) throws QueueEventException {
        for (QueueEvent event : events) {
            tried.add(event.getPath());
            if (event.getPath().contains("bad")) {
                throw new QueueEventException(event, "cannot handle " + event.getPath(), null);
            }
        }
    }

    @Test
    void failedEventIsKeptRecoveredAndDroppedAfterItsLastTry() throws InterruptedException {
        PersistentQueueErrorService errors = program.bean(PersistentQueueErrorService.class);
        RepoAndCursor erroneous = new RepoAndCursor(REPO, QueueCursorType.INCREMENTAL_INDEX);
        deploy("bad.txt");
        trigger();
        // One stored error with count 1 after the first failed run. With an overflow limit of 1,
        // that single error already puts the queue into ERROR_OVERFLOW.
        assertEquals(List.of(1), errors.getErrors(queue).stream().map(EventAndErrorInfo::getErrorCount).toList());
        assertEquals(QueueStatus.ERROR_OVERFLOW, queue.getQueueStatus());
        assertTrue(errors.getErroneousQueues().contains(erroneous));

        // Cleared so that only attempts from here on are counted; a trigger right away must skip
        // the error while its back-off runs.
        tried.clear();
        trigger();
        assertTrue(tried.isEmpty(), "retried within its back-off");
        errors.triggerRecovery(queue);
        trigger();
        assertEquals(List.of(REPO + "/bad.txt"), tried, "the recovered error was not retried at once");
        // The recovered retry failed again, yet the queue still counts one error, because the same
        // error is kept rather than a new one added.
        assertEquals(1, errors.getErrorCount(queue));

        tried.clear();
        // Three minutes ahead passes the back-off, so the next trigger makes the second and last
        // allowed try. The finally block restores the real clock even when an assertion fails.
        ClockUtils.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(3)));
        try {
            trigger();
            assertEquals(List.of(REPO + "/bad.txt"), tried, "the last try did not run");
            assertEquals(0, errors.getErrorCount(queue));
            // A second run under the shifted clock checks that the dropped error is not picked up
            // again.
            trigger();
        } finally {
            ClockUtils.setClock(Clock.systemUTC());
        }
        assertEquals(1, tried.size(), "a dropped error was tried again");
        // Dropping the only error takes the queue out of overflow and off the erroneous list.
        assertNotEquals(QueueStatus.ERROR_OVERFLOW, queue.getQueueStatus());
        assertFalse(errors.getErroneousQueues().contains(erroneous));
    }

    /**
     * Triggers the queue through the program and waits until its trigger has run.
     */
    static void trigger() throws InterruptedException {
        // triggerQueues only enqueues work. The loop then waits until nothing is queued and every
        // worker permit has been returned, which means no trigger is pending or running. After 120
        // s it returns without failing.
        program.bean(QueueTriggeringService.class).triggerQueues(REPO, QueueCursorType.INCREMENTAL_INDEX);
        WorkQueue<WorkItem> triggering = program.bean(AsyncWorkQueueServiceImpl.class)
                .getWorkQueue(PersistentQueueWorkQueueInfoConfig.PERSISTENT_QUEUE_TRIGGERING_WQ_NAME);
        long deadline = System.currentTimeMillis() + 120_000;
        while ((triggering.getQueueSize() > 0 || triggering.availablePermits() < triggering.getMaxNumberOfWorkers())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    static void deploy(String path) {
        // The file content is the path's UTF-8 bytes; a successful deploy writes the event that
        // the queue reads on its next trigger.
        assertFalse(program.bean(InternalRepositoryService.class).deploy(RepoPathFactory.create(REPO, path),
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
    }
}
