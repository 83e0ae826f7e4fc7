package org.talleto.workqueue;

/**
 * Named work queues: one pending item per key, a fixed number of workers per queue, optional run after the
 * storage session commits and optional wait for completion.
 */
public interface AsyncWorkQueueService {

    /**
     * Schedules the periodic cleanup of the queues (removal of unused queues, re-run of stuck items).
     *
     * @param decorator wraps the cleanup before it is handed to the scheduler
     */
    void scheduleWorkQueueCleanupJob(WorkQueueJobDecorator decorator);

    void execute(String workQueueName, WorkItem workItem, Runnable runnable, Boolean wait4Done);

    void execute(String workQueueName, WorkItem workItem, Runnable runnable, boolean wait4Done,
            boolean delayAfterCommit, boolean failIfNoSession);

    void closeAllQueues();

    int getEstimatedPendingTasksSize(String workQueueName);
}
