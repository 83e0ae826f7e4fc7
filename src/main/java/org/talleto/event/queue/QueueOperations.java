package org.talleto.event.queue;

/**
 * Operations on a registered persistent queue.
 */
public interface QueueOperations {

    /**
     * Drops the queue's errors and moves its cursor to the latest event.
     */
    void reset();
}
