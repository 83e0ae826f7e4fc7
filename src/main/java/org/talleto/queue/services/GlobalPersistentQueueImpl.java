/*
 * Persistent queue keyed by a global key rather than one repository. It reads events by cursor
 * type only and always asks to be triggered.
 */
package org.talleto.queue.services;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;

import org.talleto.event.queue.QueueConfiguration;
import org.talleto.queue.model.PersistentQueueRunningContext;
import org.talleto.repo.event.EventInfo;

public class GlobalPersistentQueueImpl extends PersistentQueueImpl {

    public GlobalPersistentQueueImpl(QueueConfiguration queueConfiguration, String globalKey) {
        super(queueConfiguration, globalKey);
    }

    @Override
    @NonNull
    protected List<EventInfo> getEventsAfter(@NonNull PersistentQueueRunningContext context, @Nullable String fileSuffix,
                                             int maxBulkSize) {
        // Reads up to maxBulkSize events after the context's starting marker. The two string
        // filters are passed empty, and fileSuffix is not used.
        long eventId = context.getStartingMarker();
        String cursorType = queueConfiguration.getCursorType().name();

        return eventsService.getEventsAfter(eventId, "", "", maxBulkSize, cursorType);
    }

    @Override
    public boolean shouldAlwaysTrigger() {
        return true;
    }
}
