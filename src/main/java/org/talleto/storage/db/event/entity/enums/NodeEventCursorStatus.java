package org.talleto.storage.db.event.entity.enums;

/**
 * The state of a queue cursor, stored with it (null when the queue keeps no state).
 */
public enum NodeEventCursorStatus {
    /**
     * The queue runs normally.
     */
    HEALTHY,
    /**
     * A federation queue waits for a full sync before it runs.
     */
    PENDING_FS,
    /**
     * The queue fell behind the events that still exist and must be reset.
     */
    OUT_OF_SYNC,
    /**
     * An event ran out of retries; a federation queue is paused until recovered.
     */
    EXHAUSTED
}
