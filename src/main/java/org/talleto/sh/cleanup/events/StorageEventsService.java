package org.talleto.sh.cleanup.events;

import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.Nullable;

import org.talleto.repo.event.EventInfo;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;
import org.talleto.storage.event.EventServiceBase;

/**
 * The log of storage events (binary garbage collection hints) that the GC queue reads by event id.
 * Implemented through {@link org.talleto.storage.binstore.service.cleanup.events.StorageEventsService}.
 */
public interface StorageEventsService extends EventServiceBase<StorageEventInfo> {

    /**
     * The events after the id that are old enough to handle, at most {@code limit}, as queue events; the
     * repository key and file suffix do not apply to storage events.
     */
    List<org.talleto.storage.event.EventInfo> getEventsAfter(long eventId, @Nullable String repoKey,
            @Nullable String fileSuffix, int limit);

    /**
     * As {@link #getEventsAfter(long, String, String, int)}; storage events have one cursor type, so it is not
     * used.
     */
    @Override
    default List<EventInfo> getEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix,
            int limit, String cursorType) {
        return new ArrayList<>(getEventsAfter(eventId, repoKey, fileSuffix, limit));
    }

    /**
     * Deletes the events up to and including the id.
     */
    void deleteByCursor(long cursorId);
}
