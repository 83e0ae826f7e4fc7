package org.talleto.event.priority.service;

import java.util.List;

import org.talleto.event.priority.service.model.PrioritizedNodeEvent;

/**
 * Service interface for storing and retrieving prioritized events.
 */
public interface NodeEventPriorityStorageService {

    /**
     * Saves the provided priority chart.
     *
     * @param priorities The priority chart to be saved.
     */
    void savePriorityChart(NodeEventPriorityChart priorities);

    /**
     * Checks if the given prioritized event exists.
     *
     * @param prioritizedEvent The prioritized event to check for existence.
     * @return True if the event exists, false otherwise.
     */
    boolean priorityExists(PrioritizedNodeEvent prioritizedEvent);

    /**
     * Retrieves the current batch of prioritized events.
     *
     * @param category event category
     * @return The current batch of prioritized events.
     */
    List<PrioritizedNodeEvent> getCurrentPriorityBatch(String category);

    /**
     * Deletes the priority of the specified event.
     *
     * @param prioritizedEvent The prioritized event to delete.
     */
    void deleteEventPriority(PrioritizedNodeEvent prioritizedEvent);

    /**
     * Checks if the priority list is empty.
     * @param category event category
     * @return true if the priority list is empty, false otherwise.
     */
    boolean priorityListIsEmpty(String category);

    /**
     * Saves the retry count for the specified event.
     *
     * @param priorityEvent The PrioritizedNodeEvent to save retry count for.
     */
    void saveRetryCount(PrioritizedNodeEvent priorityEvent);

    /**
     * Checks if the storage is distributed.
     *
     * @return true if the storage is distributed, false otherwise
     */
    boolean isDistributed();
}
