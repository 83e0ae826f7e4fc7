package org.talleto.event.queue;

/**
 * State of a persistent queue's cursor against the event log.
 */
public enum QueueStatus {
    /**
     * The cursor is within the events still kept.
     */
    OK,
    /**
     * The cursor was just created and has not consumed anything yet.
     */
    NEW_MARKER,
    /**
     * Events after the cursor were already removed from the log.
     */
    DATA_LOST,
    /**
     * The queue has no cursor.
     */
    NOT_AVAILABLE,
    /**
     * The queue holds more failed events than its overflow limit.
     */
    ERROR_OVERFLOW
}
