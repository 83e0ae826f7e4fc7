/*
 * Starts a program whose etc directory holds a properties file that turns metrics on and the work
 * queue cleanup job off, then reads meters from the program's MeterRegistry. Each queue test
 * registers its own queue on the shared "metrics-local" repository. The queue's name doubles as
 * its variant, so meters tagged by queue name stay apart between tests. The filter drops ".tmp"
 * paths, and the handler fails any path ending in "bad.txt". The log test attaches an in-memory
 * logback appender to the report logger and restores the logger afterwards.
 */
package org.talleto.queue.monitor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.micrometer.core.instrument.MeterRegistry;
import jakarta.annotation.Nonnull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.queue.register.PersistentQueueRegistrationService;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.queue.services.PersistentQueueImpl;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.test.TestProgram;
import org.talleto.workqueue.AsyncWorkQueueService;
import org.talleto.workqueue.WorkItem;

/**
 * With metrics on, the persistent queues and the work queues of the started program keep their meters, and
 * a queue run is reported in the debug log; with the work queue cleanup job off, the program starts and
 * schedules no cleanup job.
 */
class PersistentQueueMetricsMonitorTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static MeterRegistry meters;

    @BeforeAll
    static void start() {
        // The callback gets the etc directory before the program starts, so the settings are in
        // force at startup. IOException is wrapped because the lambda cannot throw checked
        // exceptions.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.metrics.enabled=true\nartifactory.workQueueJobEnabled=false\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        meters = program.bean(MeterRegistry.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("metrics-local", RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static PersistentQueue register(String name) {
        // The filter decides which events reach the handler; rejected events are counted as
        // filtered rather than processed.
        QueueConfiguration configuration = QueueConfiguration.builder().name(name)
                .cursorType(QueueCursorType.INCREMENTAL_INDEX).variant(name)
                .filter(event -> !event.getPath().endsWith(".tmp"))
                .implementor((events, key) -> {
                    for (QueueEvent event : events) {
                        if (event.getPath().endsWith("bad.txt")) {
                            throw new QueueEventException(event, "cannot handle", null);
                        }
                    }
                })
                .build();
        // The queue is created here and then registered, so the test holds the same instance that
        // the program runs.
        PersistentQueue queue = new PersistentQueueImpl(configuration, "metrics-local");
        program.bean(PersistentQueueRegistrationService.class).register("metrics-local", configuration, queue);
        queue.reset(); // from the latest event on
        return queue;
    }

    @Test
    void queueRunIsCountedAndTimed() {
        PersistentQueue queue = register("metered_queue");
        // The queued counter is tagged only by event and repository, not by queue, so other tests
        // add to it too. The test reads it before deploying and checks the difference.
        double queued = meters.counter("pq.events.queued", "type", "create", "pkgType", "generic",
                "repoType", "local").count();
        deploy("a.txt");
        deploy("b.tmp");
        // Both deploys are counted as queued, including b.tmp, because filtering happens later,
        // inside the queue.
        assertEquals(queued + 2, meters.counter("pq.events.queued", "type", "create", "pkgType", "generic",
                "repoType", "local").count());
        // queue.trigger() runs in the calling thread, so the meters below are final once it
        // returns.
        assertEquals(PersistentQueue.TriggerResult.FINISHED_ALL, queue.trigger());
        // Worked numbers: 2 events consumed (a.txt, b.tmp); 1 filtered (b.tmp); 1 processed
        // (a.txt). There is one pending-duration sample per consumed event, and one bulk process
        // and one bulk consume sample, the latter tagged with the run's result.
        assertEquals(2, meters.counter("pq.events.consumed", "queue", "metered_queue").count());
        assertEquals(1, meters.counter("pq.events.filtered", "queue", "metered_queue", "type", "event").count());
        assertEquals(1, meters.counter("pq.events.processed", "queue", "metered_queue").count());
        assertEquals(2, meters.get("pq.events.pending.duration").tag("queue", "metered_queue").timer().count());
        assertEquals(1, meters.get("pq.events.bulk.process.duration").tag("queue", "metered_queue").timer().count());
        assertEquals(1, meters.get("pq.events.bulk.consume.duration").tags("queue", "metered_queue",
                "result", "FINISHED_ALL").timer().count());
    }

    @Test
    void queueRunIsReportedInTheDebugLog() {
        // The cast to logback's Logger gives access to appenders and levels. The ListAppender
        // keeps events in memory and must be started before it records anything.
        Logger logger = (Logger) LoggerFactory.getLogger(PersistentQueueRunnerReport.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // The previous level is saved so the finally block can put it back and detach the
        // appender; other tests then log as before.
        Level level = logger.getLevel();
        logger.setLevel(Level.DEBUG);
        try {
            PersistentQueue queue = register("reported_queue");
            deploy("one.txt");
            deploy("bad.txt");
            queue.trigger();
            String report;
            // Logback appends while holding the appender's lock, so holding the same lock keeps
            // the list from changing while it is streamed.
            synchronized (appender) {
                // The first message naming this queue is its run report; orElseThrow fails the
                // test if no report was logged.
                report = appender.list.stream().map(ILoggingEvent::getFormattedMessage)
                        .filter(message -> message.contains("name: " + queue.getName())).findFirst().orElseThrow();
            }
            // Both deploys were loaded and neither was filtered. bad.txt failed in the handler, so
            // the run ends as FINISHED_WITH_HANDLED_ERROR, and the report lists that path as
            // failed.
            assertTrue(report.contains("status: FINISHED_WITH_HANDLED_ERROR (2 rows loaded, 0 rows filtered)"), report);
            assertTrue(report.contains("metrics-local/bad.txt") && report.contains(" -> failed"), report);
        } finally {
            logger.setLevel(level);
            logger.detachAppender(appender);
        }
    }

    @Test
    void workQueueTasksAreCountedAndTimed() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // Enqueues one work item with the unique key "metered" on the AsyncDeletePathItem work
        // queue. The runnable only counts down the latch, so it shows when the task body has run.
        program.bean(AsyncWorkQueueService.class).execute("AsyncDeletePathItem", new WorkItem() {
            @Override
            @Nonnull
            public String getUniqueKey() {
                return "metered";
            }
        }, ran::countDown, false);
        assertTrue(ran.await(2, TimeUnit.MINUTES));
        // The consumed counter is polled rather than read once, because the latch opens inside the
        // task and the counter may be updated only after the task returns.
        waitUntil(() -> meters.counter("workqueue.tasks.consumed", "name", "AsyncDeletePathItem").count() == 1);
        assertEquals(1, meters.counter("workqueue.tasks.published", "name", "AsyncDeletePathItem").count());
        assertEquals(0, meters.counter("workqueue.tasks.ignored", "name", "AsyncDeletePathItem").count());
        // The gauge reports the configured maximum of 2 workers for this work queue.
        assertEquals(2, meters.get("workqueue.max.workers").tag("name", "AsyncDeletePathItem").gauge().value());
        assertEquals(1, meters.get("workqueue.execution.duration").tag("name", "AsyncDeletePathItem").timer().count());
    }

    @Test
    void disabledCleanupJobIsNotScheduled() {
        // with the job on, a second scheduling call throws that it already runs
        assertDoesNotThrow(() -> program.bean(AsyncWorkQueueService.class).scheduleWorkQueueCleanupJob(job -> job));
    }

    static void deploy(String path) {
        assertFalse(program.bean(InternalRepositoryService.class).deploy(RepoPathFactory.create("metrics-local", path),
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
    }

    /**
     * Polls every 20 ms for up to 120 s, then checks once more, so a timeout fails with "timed
     * out" instead of returning quietly.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
