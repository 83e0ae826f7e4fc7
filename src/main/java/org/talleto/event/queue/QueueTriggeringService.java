package org.talleto.event.queue;

import java.util.Set;

/**
 * Triggers runs of the persistent queues (each run goes to the queue triggering work queue after commit).
 */
public interface QueueTriggeringService {

    /**
     * Triggers the queues that were not triggered for the check interval, and the queues with errors that were
     * not triggered for the error check interval.
     */
    void triggerQueuesByTime();

    /**
     * Triggers the queues of the repository with the cursor type.
     */
    void triggerQueues(String repoKey, QueueCursorType cursorType);

    /**
     * Triggers all queues of the repositories.
     */
    void triggerQueues(Set<String> repoKeys);

    /**
     * Triggers the queues that are not bound to a repository (always triggered).
     */
    void triggerConstantQueues();
}
