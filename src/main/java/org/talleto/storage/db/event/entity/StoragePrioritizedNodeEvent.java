package org.talleto.storage.db.event.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A row of the prioritized node events table: an event waiting to be handled by an operator, by priority,
 * with its path, event type name, time (epoch millis) and retries so far.
 */
@Value
@Builder(builderClassName = "Builder")
public class StoragePrioritizedNodeEvent {
    long priorityId;
    String path;
    String type;
    String operatorId;
    int priority;
    long timestamp;
    int retryCount;
}
