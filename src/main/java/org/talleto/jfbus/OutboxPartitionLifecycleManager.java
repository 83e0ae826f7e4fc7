/*
 * Runs outbox partition maintenance once, synchronously, when started, then repeatedly on one
 * daemon thread with a fixed delay of intervalMinutes between the end of one pass and the start of
 * the next. start and stop share a lock, and stop clears both handles, so the manager can be
 * started again after stopping. Each pass logs and swallows its own failures, so one failed pass
 * does not end the schedule.
 */
package org.talleto.jfbus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.eventing.jfbus.outbox.processor.OutboxOperator;

/**
 * Runs outbox partition maintenance on a background schedule.
 */
@Slf4j
public class OutboxPartitionLifecycleManager {

    private final OutboxOperator outboxOperator;
    private final long intervalMinutes;
    /**
     * Guards executor and scheduledTask so concurrent start and stop calls cannot create two
     * executors or leave one half torn down.
     */
    private final Object lifecycleLock = new Object();

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledTask;

    public OutboxPartitionLifecycleManager(OutboxOperator outboxOperator, long intervalMinutes) {
        this.outboxOperator = outboxOperator;
        this.intervalMinutes = intervalMinutes;
    }

    public void start() {
        synchronized (lifecycleLock) {
            // A non-null executor means the manager is already running, so repeated start calls do
            // nothing.
            if (executor != null) {
                return;
            }

            // Runs the first pass on the caller's thread, so partitions exist before the first
            // delay ends; with an interval of 10 the next pass comes 10 minutes after this one
            // finishes.
            runMaintenance();

            executor = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                    .name("artifactory-outbox-partition-", 0L)
                    .daemon(true)
                    .factory());
            // scheduleWithFixedDelay rejects a delay of zero or less with
            // IllegalArgumentException, so intervalMinutes must be positive.
            scheduledTask = executor.scheduleWithFixedDelay(this::runMaintenance,
                    intervalMinutes,
                    intervalMinutes,
                    TimeUnit.MINUTES);

            log.info("Started outbox partition lifecycle manager (interval={} min)", intervalMinutes);
        }
    }

    public void stop() {
        synchronized (lifecycleLock) {
            if (scheduledTask != null) {
                // Passing true interrupts a pass that is in progress.
                scheduledTask.cancel(true);
                scheduledTask = null;
            }
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }

            log.info("Stopped outbox partition lifecycle manager");
        }
    }

    void runMaintenance() {
        try {
            boolean changed = outboxOperator.managePartitions(null);
            log.debug("Outbox partition maintenance completed (changesApplied={})", changed);
        } catch (Exception e) {
            // The exception must not escape, because an exception thrown from a scheduled task
            // stops all of its later runs.
            log.warn("Outbox partition maintenance failed: {}", e.getMessage(), e);
        }
    }
}
