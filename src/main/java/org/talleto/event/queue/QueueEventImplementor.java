package org.talleto.event.queue;

import java.util.List;

/**
 * Does the work of a persistent queue on one group of events.
 */
@FunctionalInterface
public interface QueueEventImplementor {

    /**
     * @param events the events of the group, in id order
     * @param key    the key of the group (the repository key when the queue has no aggregator)
     * @throws QueueEventException to name the failed event; any other exception fails the whole group
     */
    void execute(List<? extends QueueEvent> events, String key) throws Exception;
}
