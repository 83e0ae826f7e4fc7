/*
 * Callbacks a persistent queue run reports through, keyed by queue name: start() opens a run, then
 * loaded events, filter results, marker positions, included error ids and per-handler before and
 * after calls follow, and end() closes it with the trigger result.
 */
package org.talleto.queue.monitor;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;

import org.talleto.event.queue.QueueEvent;
import org.talleto.queue.services.PersistentQueue;

public interface PersistentQueueMonitor {

    void start(PersistentQueue persistentQueue);

    void end(String queueName, PersistentQueue.TriggerResult triggerResult);

    void addFilterEvents(String queueName, List<? extends QueueEvent> eventsAfterConfigurationFilter, List<? extends QueueEvent> eventsAfterReductionFilter);

    void loadedEvents(String queueName, List<? extends QueueEvent> events);

    void startMarker(String queueName, long startMarker);

    void endMarker(String queueName, long endMarker);

    void beforeImplementor(String queueName, String key, int eventsSize);

    /**
     * The exception is null when the handler finished without one.
     */
    void afterImplementor(String queueName, String key, @Nullable Exception exception);

    void includedErrors(String queueName, Collection<Long> errors);
}
