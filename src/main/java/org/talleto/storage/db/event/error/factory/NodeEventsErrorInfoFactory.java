package org.talleto.storage.db.event.error.factory;

import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;

/**
 * Makes the error records of queue events that failed.
 */
public final class NodeEventsErrorInfoFactory {

    private NodeEventsErrorInfoFactory() {
    }

    /**
     * The error of an event that failed for the first time at {@code now} (epoch millis): count 0, not stored
     * yet (id 0).
     */
    public static EventAndErrorInfo createNew(EventInfo eventInfo, long now) {
        return new EventAndErrorInfo(0, eventInfo, 0, now);
    }

    /**
     * The error after one more failure: the count is raised by one.
     */
    public static EventAndErrorInfo updateExisting(EventAndErrorInfo existing) {
        return new EventAndErrorInfo(existing.getErrorId(), existing.getEventInfo(), existing.getErrorCount() + 1,
                existing.getFirstErrorTime());
    }

    /**
     * The error made ready for an immediate retry: the count goes back to 0, so no back-off applies.
     */
    public static EventAndErrorInfo resetExisting(EventAndErrorInfo existing) {
        return new EventAndErrorInfo(existing.getErrorId(), existing.getEventInfo(), 0, existing.getFirstErrorTime());
    }
}
