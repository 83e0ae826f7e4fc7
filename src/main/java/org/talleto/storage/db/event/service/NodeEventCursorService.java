package org.talleto.storage.db.event.service;

import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.model.NodeEventCursor;

/**
 * The event cursors table: one cursor per consumer (operator id).
 */
public interface NodeEventCursorService {

    /**
     * The cursor of the operator, or null when it has none.
     */
    NodeEventCursor cursorForOperator(String operatorId);

    /**
     * Stores a new cursor.
     */
    void insertCursor(NodeEventCursor cursor);

    /**
     * Moves the operator's cursor to the marker and stamps its update time.
     */
    void updateCursorMarker(String operatorId, long eventMarker);

    /**
     * Sets the state of the operator's cursor.
     */
    void updateCursorWithStatus(String operatorId, NodeEventCursorStatus status);

    /**
     * Sets the state of the operator's cursor to {@code targetStatus} only when it is {@code sourceStatus}.
     */
    void updateCursorFromStatusToStatus(String operatorId, NodeEventCursorStatus sourceStatus,
            NodeEventCursorStatus targetStatus);

    /**
     * Stamps the update time of the operator's cursor with the current time.
     */
    void updateCursorLastUpdated(String operatorId);

    /**
     * Deletes the operator's cursor.
     */
    void deleteCursor(String operatorId);
}
