package org.talleto.storage.event;

import jakarta.annotation.Nullable;

import java.util.Set;
import java.util.stream.Stream;

import org.talleto.event.EventType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.event.EventInfo;

/**
 * The node event log: one entry per create/update/delete/props of a node, in id order.
 */
public interface EventsService extends EventServiceBase<EventInfo> {

    /**
     * @return the id of the first event of the repository, or -1 if it has none
     */
    long getFirstEventLogId(String repoKey);

    /**
     * @return the id of the last event of the log, or -1 if it is empty
     */
    long getLastEventLogId();

    /**
     * @return the id of the first event after the time (millis) for the queue and cursor type, or -1 if none
     */
    long getFirstEventIdAfterProvidedTimestamp(long timestamp, String queueName, String cursorType);

    /**
     * Events with a timestamp after the given one, in time order, at most {@code limit}. The caller closes the
     * stream.
     */
    Stream<EventInfo> getEventsSince(long timestamp, int limit);

    /**
     * Appends an event of the node to the log, stamped now, in the transaction of the thread if there is one
     * (the storage writes call it in their session).
     *
     * @param hints the hints of the event (see {@link org.talleto.event.EventHintType}), may be null
     * @return the event as stored, with its id
     */
    EventInfo appendEvent(EventType type, RepoPath repoPath, @Nullable Set<String> hints);
}
