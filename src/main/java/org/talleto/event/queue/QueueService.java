package org.talleto.event.queue;

/**
 * The registry of the persistent queues, as other parts of the program use it.
 */
public interface QueueService {

    /**
     * Resets the queue of the repository, type and variant if one is registered; failures are logged.
     */
    void resetQueueIfExist(String repoKey, QueueCursorType type, String variant);
}
