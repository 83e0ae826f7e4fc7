package org.talleto.event.priority.service;

import java.util.List;

import org.talleto.event.priority.service.model.PrioritizedNodeEvent;
import org.talleto.event.provider.EventProvider;
import org.talleto.event.work.NodeEventOperator;
import org.talleto.repo.event.NodeEvent;

/**
 * Interface for managing and retrieving prioritized node events.
 */
public interface NodeEventPriorityService {

    /**
     * Retrieves the current batch of prioritized node events.
     *
     * @param category event category
     * @return A list of PrioritizedNodeEvent objects representing the current batch.
     */
    List<PrioritizedNodeEvent> getCurrentPriorityBatch(String category);

    /**
     * Creates and saves priorities for each event if needed.
     *
     * @param eventOperator The NodeEventOperator for processing events.
     * @param eventProvider The EventProvider for providing events.
     */
    void createAndSaveEventPrioritiesIfNeeded(NodeEventOperator eventOperator,
                                              EventProvider<? extends NodeEvent> eventProvider);

    /**
     * Checks if a priority exists for the given event.
     *
     * @param prioritizedEvent The PrioritizedNodeEvent to check.
     * @return true if a priority exists, false otherwise.
     */
    boolean priorityExists(PrioritizedNodeEvent prioritizedEvent);

    /**
     * Deletes the priority for the specified event.
     *
     * @param prioritizedEvent The PrioritizedNodeEvent to delete.
     */
    void deleteEventPriority(PrioritizedNodeEvent prioritizedEvent);

    /**
     * Checks if the priority list is empty.
     *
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
