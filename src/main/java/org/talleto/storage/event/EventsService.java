package org.talleto.storage.event;

import java.util.stream.Stream;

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
}
