/*
 * Mutable per-run queue state with Lombok accessors, toString and all-field equality: marker
 * range, events, known and exhausted error ids, failed results and cursor update time.
 */
package org.talleto.queue.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.queue.QueueEventImpl;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class PersistentQueueRunningContext {
    long startingMarker;

    long lastMarker;

    List<QueueEventImpl> events;

    Map<Long, EventAndErrorInfo> existingErrors;

    Set<PersistentQueueRunningResult> failedResults;

    /**
     * The only field initialised here; the others start as null or zero until set.
     */
    Set<Long> exhaustedErrors = new HashSet<>();

    Long cursorsLastUpdated;
}
