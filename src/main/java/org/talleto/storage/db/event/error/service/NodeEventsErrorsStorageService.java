package org.talleto.storage.db.event.error.service;

import java.util.List;
import java.util.Optional;

import lombok.Value;

import org.talleto.event.EventType;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;

/**
 * The node events errors table: events that a consumer (operation key, within an event category) failed to
 * handle and will retry. An error is identified by its row id, or by category, event type, path (repository
 * key and path) and operation key.
 */
public interface NodeEventsErrorsStorageService {

    /**
     * The error of the event for the consumer, if stored.
     */
    Optional<NodeEventsErrorInfo> getError(String eventCategory, EventType eventType, String path, String operationKey);

    /**
     * The consumer's errors, oldest first, at most {@code limit}; the list is mutable.
     */
    List<NodeEventsErrorInfo> getErrors(String eventCategory, String operationKey, int limit);

    /**
     * Stores a new error.
     */
    void add(NodeEventsErrorInfo errorInfo);

    /**
     * Replaces the stored error with the same category, event type, path and operation key.
     */
    void update(NodeEventsErrorInfo errorInfo);

    /**
     * Replaces the stored error with the row id.
     */
    void updateById(NodeEventsErrorInfo errorInfo, long errorId);

    /**
     * Deletes the stored error with the same category, event type, path and operation key.
     */
    void delete(NodeEventsErrorInfo errorInfo);

    /**
     * Deletes the error with the row id.
     */
    void delete(long errorId);

    /**
     * Deletes the error of the event for the consumer.
     */
    void delete(String eventCategory, EventType eventType, String path, String operationKey);

    /**
     * Deletes all errors of the consumer.
     */
    void deleteAll(String eventCategory, String operationKey);

    /**
     * Each repository and event category that has stored errors, once.
     */
    List<ErroneousRepo> getErroneousRepos();

    /**
     * A repository with stored errors in an event category.
     */
    @Value
    class ErroneousRepo {
        String repoKey;
        String eventCategory;
    }
}
