package org.talleto.storage.event;

import jakarta.annotation.Nullable;

import java.util.List;

import org.talleto.repo.event.EventInfo;

/**
 * Reading side of an event log that persistent queues consume by id.
 *
 * @param <T> the kind of events that the log keeps
 */
public interface EventServiceBase<T> {

    /**
     * @param eventId    events with a greater id are returned, in id order
     * @param repoKey    only events of this repository ({@code null} or empty: all)
     * @param fileSuffix only events of paths with this suffix ({@code null} or empty: all)
     * @param limit      at most this many events
     * @param cursorType name of the cursor type of the reading queue
     */
    List<EventInfo> getEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix, int limit,
            String cursorType);

    /**
     * @return the number of events after the id, with the same filters as {@link #getEventsAfter}
     */
    int countEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix);

    /**
     * @return the number of events in the log
     */
    long getEventsCount();
}
