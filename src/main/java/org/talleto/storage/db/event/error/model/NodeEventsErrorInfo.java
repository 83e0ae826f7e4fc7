package org.talleto.storage.db.event.error.model;

import lombok.Builder;
import lombok.Value;

import org.talleto.event.EventType;
import org.talleto.repo.RepoPath;

/**
 * A row of the node events errors table: an event that a consumer (operation key, within an event category)
 * failed to handle, with its type, path, id and time, how often it failed (0 after the first failure), the last
 * error message, and when it first and last failed (epoch millis).
 */
@Value
@Builder
public class NodeEventsErrorInfo implements ErrorStatistics {
    String eventCategory;
    String operationKey;
    EventType eventType;
    RepoPath path;
    long eventId;
    long eventTime;
    int errorCount;
    String errorMessage;
    long firstErrorTime;
    long lastErrorTime;
}
