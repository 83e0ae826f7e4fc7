/*
 * Starts a test program with two generic local repositories and registers one persistent queue on
 * the first, whose filter passes only .txt paths and whose implementor is handle. The test thread
 * deploys files, then either asks the program to trigger the queue and waits for the triggering
 * work queue to go idle, or calls trigger on a queue directly and checks its result. Paths that
 * reached the implementor collect in handled. The cursor marker and the stored errors are read
 * back through program beans and compared with the latest event id. A second queue, built with
 * error support off, shows a failed event being delivered again by the next trigger.
 */
package org.talleto.queue.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.model.LocalRepoConfig;
import org.talleto.queue.execution.PersistentQueueWorkQueueInfoConfig;
import org.talleto.queue.register.PersistentQueueRegistrationService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.service.NodeEventsErrorsStorageService;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.storage.event.EventsService;
import org.talleto.test.TestProgram;
import org.talleto.workqueue.AsyncWorkQueueServiceImpl;
import org.talleto.workqueue.WorkQueue;
import org.talleto.workqueue.WorkItem;

/**
 * A persistent queue registered for a repository of the started program gets the node events of the files
 * deployed there after its cursor, moves its cursor, and keeps a failed event as an error that is retried at
 * once, then only after its back-off.
 */
class PersistentQueueNodeEventsTest {
    static final String REPO = "events-local";
    /**
     * Written by handle on whichever thread runs the queue and read by the test thread, hence a
     * copy-on-write list; each entry is the event path, which starts with the repository key, as
     * in events-local/one.txt.
     */
    static final List<String> handled = new CopyOnWriteArrayList<>();
    /**
     * While true, handle throws on any path ending in bad.txt; volatile so the switch made by the
     * test thread is seen on the handler's thread.
     */
    static volatile boolean failBad = true;

    /**
     * Static because the static BeforeAll method, which starts the program once, needs the
     * directory.
     */
    @TempDir
    static File homeDir;
    static TestProgram program;
    static InternalRepositoryService repositories;
    static PersistentQueue queue;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        repositories = program.bean(InternalRepositoryService.class);
        // The second repository gets deploys that the queue bound to REPO must not deliver.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create(REPO, RepoType.Generic), LocalRepoConfig.create("other-local", RepoType.Generic)),
                false);
        QueueConfiguration configuration = QueueConfiguration.builder()
                .cursorType(QueueCursorType.INCREMENTAL_INDEX)
                .filter(event -> event.getPath().endsWith(".txt"))
                .implementor(PersistentQueueNodeEventsTest::handle)
                .build();
        // The same configuration goes to the queue and to its registration under REPO, the key
        // that trigger() later passes to triggerQueues.
        queue = new PersistentQueueImpl(configuration, REPO);
        program.bean(PersistentQueueRegistrationService.class).register(REPO, configuration, queue);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Each event is added to handled in order until a bad.txt event is met while failBad holds;
     * that one is thrown as a QueueEventException naming the event, so earlier events of the batch
     * stay recorded and later ones are not reached.
     */
    static void handle(List<? extends QueueEvent> events, String key) throws QueueEventException {
        for (QueueEvent event : events) {
            if (failBad && event.getPath().endsWith("bad.txt")) {
                throw new QueueEventException(event, "cannot handle " + event.getPath(), null);
            }
            handled.add(event.getPath());
        }
    }

    @Test
    void getsTheEventsDeployedAfterItsCursorAndRetriesAFailedOneWithBackOff() throws Exception {
        // before.txt is deployed ahead of reset, which moves the cursor past the latest event, so
        // it must not reach the handler.
        deploy(REPO, "before.txt");
        queue.reset();
        deploy("other-local", "elsewhere.txt");
        deploy(REPO, "one.txt");
        deploy(REPO, "dir/two.txt");
        trigger();
        waitUntil(() -> handled.size() == 2);
        assertEquals(List.of(REPO + "/one.txt", REPO + "/dir/two.txt"), handled);
        // Once both events are handled, the marker equals the id of the latest event log entry.
        assertEquals(lastEventId(), marker(), "the cursor did not move past the handled events");

        handled.clear();
        deploy(REPO, "bad.txt");
        // Read right after the deploy, so this is the id of bad.txt's event, which the stored
        // error must carry.
        long badId = lastEventId();
        deploy(REPO, "three.txt");
        trigger();
        // Waiting for three.txt shows that the failed bad.txt did not stop the event after it.
        waitUntil(() -> handled.contains(REPO + "/three.txt"));
        List<NodeEventsErrorInfo> errors = errors();
        assertEquals(1, errors.size());
        assertEquals(badId, errors.get(0).getEventId());
        assertEquals(1, errors.get(0).getErrorCount(), "failed once, retried at once, failed again");
        // The cursor still moves to the latest event although bad.txt failed; that event now lives
        // on only as the stored error.
        assertEquals(lastEventId(), marker());

        failBad = false;
        handled.clear();
        // Right after the failure the error is still inside its back-off, so a direct trigger
        // finds nothing to do and the handler sees no event.
        assertEquals(PersistentQueue.TriggerResult.NOTHING_TO_DO, queue.trigger(), "retried within its back-off");
        assertTrue(handled.isEmpty());
        // Moving the program clock three minutes ahead puts the error past its back-off; the
        // finally puts real time back for the checks and tests that follow.
        ClockUtils.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(3)));
        try {
            assertEquals(PersistentQueue.TriggerResult.FINISHED_ALL, queue.trigger());
        } finally {
            ClockUtils.setClock(Clock.systemUTC());
        }
        // Only bad.txt is handled: the retry comes from the stored error, not from events already
        // behind the cursor, and the error is then removed.
        assertEquals(List.of(REPO + "/bad.txt"), handled);
        assertTrue(errors().isEmpty(), "the handled error was kept");
    }

    @Test
    void aFailedEventIsReadAgainWhenErrorSupportIsOff() {
        List<String> tried = new CopyOnWriteArrayList<>();
        // Built for other-local but not registered, so only the direct trigger calls below run it.
        PersistentQueue plain = new PersistentQueueImpl(QueueConfiguration.builder()
                .cursorType(QueueCursorType.INCREMENTAL_INDEX).variant("plain").enableErrorSupport(false)
                .implementor((events, key) -> {
                    for (QueueEvent event : events) {
                        tried.add(event.getPath());
                        // Only the first attempt throws; by the second delivery tried holds two
                        // entries.
                        if (tried.size() == 1) {
                            throw new QueueEventException(event, "first try fails", null);
                        }
                    }
                }).build(), "other-local");
        // The marker must exist before reset places it after the latest event, so only flaky.txt
        // is read.
        plain.createMarkerIfNotExists();
        plain.reset(); // starts after the latest event
        deploy("other-local", "flaky.txt");
        assertEquals(PersistentQueue.TriggerResult.FINISHED_WITH_UNHANDLED_ERROR, plain.trigger());
        // The second trigger reads flaky.txt again, and this time the implementor does not throw.
        assertEquals(PersistentQueue.TriggerResult.FINISHED_ALL, plain.trigger(), "the failed event was not read again");
        assertEquals(List.of("other-local/flaky.txt", "other-local/flaky.txt"), tried);
    }

    /**
     * Deploys a file whose content is its own path, failing the test if the deploy reports an
     * error.
     */
    static void deploy(String repoKey, String path) {
        assertFalse(repositories.deploy(RepoPathFactory.create(repoKey, path),
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
    }

    /**
     * Triggers the queue through the program and waits until its trigger has run.
     */
    static void trigger() throws InterruptedException {
        program.bean(QueueTriggeringService.class).triggerQueues(REPO, QueueCursorType.INCREMENTAL_INDEX);
        WorkQueue<WorkItem> triggering = program.bean(AsyncWorkQueueServiceImpl.class)
                .getWorkQueue(PersistentQueueWorkQueueInfoConfig.PERSISTENT_QUEUE_TRIGGERING_WQ_NAME);
        // Idle means nothing waits in the work queue and every worker permit is free; a size check
        // alone would pass while an item is still being processed.
        waitUntil(() -> triggering.getQueueSize() == 0
                && triggering.availablePermits() == triggering.getMaxNumberOfWorkers());
    }

    static long lastEventId() {
        return program.bean(EventsService.class).getLastEventLogId();
    }

    static long marker() {
        return program.bean(NodeEventCursorService.class).cursorForOperator(queue.getName()).getEventMarker();
    }

    static List<NodeEventsErrorInfo> errors() {
        return program.bean(NodeEventsErrorsStorageService.class).getErrors("INCREMENTAL_INDEX", queue.getName(), 10);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to two minutes, then checks once more so that a condition still
        // false fails with timed out.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
