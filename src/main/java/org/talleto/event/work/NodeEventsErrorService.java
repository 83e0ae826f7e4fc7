package org.talleto.event.work;

import java.util.List;

import org.talleto.event.priority.service.model.PrioritizedNodeEvent;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;

/**
 * Error records are looked up by category, event type, path and operator id, and back long-term
 * retries that are subject to a backoff strategy.
 */
public interface NodeEventsErrorService {

    /**
     * Processes an error event, either updating an existing error record or adding a new one.
     *
     * @param eventCategory The category of the event.
     * @param event         The event being processed.
     * @param exception     The exception thrown during processing.
     */
    void process(String eventCategory, PrioritizedNodeEvent event, Exception exception);

    /**
     * Retrieves error events for a given category and operator.
     *
     * @param eventCategory    The category of the event.
     * @param operatorId       The ID of the operator.
     * @param backOffStrategy  The backoff strategy to use for removing events from the list.
     * @param batchSize        The maximum number of errors to return.
     * @return                 A list of error events.
     */
    List<NodeEventsErrorInfo> getErrors(String eventCategory, String operatorId, NodeEventsErrorsBackOffStrategy backOffStrategy, int batchSize);

    /**
     * Removes an error for a node event from the storage if such exists based on the event properties.
     *
     * @param eventCategory The category of the event.
     * @param event         The event to remove.
     */
    void removeError(String eventCategory, PrioritizedNodeEvent event);
}
