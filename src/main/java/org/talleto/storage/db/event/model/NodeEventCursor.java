package org.talleto.storage.db.event.model;

import lombok.Builder;
import lombok.Value;

import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;

/**
 * A row of the event cursors table: the position (marker) of one consumer (operator) in an event log, its
 * cursor type and state, and when it was last updated (epoch millis). A marker of -1 means nothing was
 * consumed yet.
 */
@Value
@Builder
public class NodeEventCursor {
    String operatorId;
    long eventMarker;
    NodeEventCursorType type;
    NodeEventCursorStatus status;
    long lastUpdated;
}
