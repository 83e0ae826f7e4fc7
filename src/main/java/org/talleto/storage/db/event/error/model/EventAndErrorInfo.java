package org.talleto.storage.db.event.error.model;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.talleto.repo.event.EventInfo;

/**
 * A stored error of a queue joined with its event: the error row id, the event, how often it failed (0 after
 * the first failure) and when it first failed (epoch millis).
 */
@Value
@AllArgsConstructor
public class EventAndErrorInfo implements ErrorStatistics {
    long errorId;
    EventInfo eventInfo;
    int errorCount;
    long firstErrorTime;
}
