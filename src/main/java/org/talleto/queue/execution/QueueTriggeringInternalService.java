package org.talleto.queue.execution;

import org.talleto.async.Async;
import org.talleto.async.WorkQueueConfig;
import org.talleto.spring.ReloadableBean;

/**
 * Serves as an internal Service for {@link org.talleto.event.queue.QueueTriggeringService}
 * used for async triggering
 *
 */
public interface QueueTriggeringInternalService extends ReloadableBean {

    /**
     * Runs on the persistent-queue triggering work queue as system, and only after the caller's
     * transaction commits.
     */
    @Async(authenticateAsSystem = true,
           delayUntilAfterCommit = true,
           workQueue = @WorkQueueConfig(name = PersistentQueueWorkQueueInfoConfig.PERSISTENT_QUEUE_TRIGGERING_WQ_NAME))
    void triggerQueue(PersistentQueueTriggerWorkItem workItem);
}
