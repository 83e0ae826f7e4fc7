/*
 * Schedules delayed triggers of the internal GC queue on one background thread and bounds how many
 * can be pending at once. When the continuous trigger setting is on, each scheduleTrigger call
 * takes a semaphore permit and schedules run after the cleanup delay. run returns the permit and
 * triggers the queue. stop halts triggering and shuts the executor down.
 */
package org.talleto.storage.cleanup.events;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventsTriggerService;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StorageEventsTriggerServiceImpl implements StorageEventsTriggerService, Runnable {

    // Name of the internal queue that handles the events gc
    public static final String JFROG_GC_INTERNAL = "jfrog_gc_internal";

    private final QueueTriggeringService queueTriggeringService;
    private final ScheduledExecutorService executor;
    private boolean shouldRun;
    /**
     * Permits equal the configured maximum queue length; with 3 permits, a fourth call while three
     * triggers are pending is dropped until one of them runs.
     */
    private final Semaphore scheduledEventsLimit;

    public StorageEventsTriggerServiceImpl(QueueTriggeringService queueTriggeringService) {
        this.queueTriggeringService = queueTriggeringService;
        this.shouldRun = true;
        this.scheduledEventsLimit = new Semaphore(ConstantValues.gcTrashBinariesCleanupMaxQueueLength.getInt());
        this.executor = Executors.newSingleThreadScheduledExecutor(
                new BasicThreadFactory.Builder()
                        .namingPattern(StorageEventsTriggerServiceImpl.class.getSimpleName() + "-%1$s")
                        .build());
    }

    public void scheduleTrigger() {
        if (!ConstantValues.gcEventsCleanupContinuesTriggerEnabled.getBoolean()) {
            return;
        }

        try {
            if (scheduledEventsLimit.tryAcquire()) {
                executor.schedule(this,
                        ConstantValues.gcEventsCleanupDelayMillis.getLong(),
                        TimeUnit.MILLISECONDS
                );
            } else {
                log.debug("Dropping events due to queue size limit {}", ConstantValues.gcTrashBinariesCleanupMaxQueueLength.getInt());
            }
        } catch (Exception e) {
            // Covers rejection by the executor once it has been shut down, logged only at trace
            // level.
            log.trace("Failed to schedule task {}", e.getMessage());
        }
    }

    @Override
    public void run() {
        if (shouldRun) {
            // Released before triggering, so new triggers can be scheduled while the queue runs.
            scheduledEventsLimit.release();
            queueTriggeringService.triggerQueues(JFROG_GC_INTERNAL, QueueCursorType.GC);
        }
    }

    @PreDestroy
    void stop() throws InterruptedException {
        // Delayed tasks still fire after shutdown by default, and this flag makes them return
        // without triggering; the log reports whether the executor finished within five seconds.
        shouldRun = false;
        executor.shutdown();
        log.info("Shutdown terminated: {}", executor.awaitTermination(5, TimeUnit.SECONDS));
        log.debug("Stopped.");
    }

}
