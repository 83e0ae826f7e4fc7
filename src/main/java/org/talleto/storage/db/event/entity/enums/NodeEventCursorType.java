package org.talleto.storage.db.event.entity.enums;

/**
 * The kind of consumer a queue cursor belongs to; its name is the event category of the consumer's error
 * rows. A timestamp-type cursor marks its position by event time, the others by event id.
 */
public enum NodeEventCursorType {
    FEDERATED_REPLICATION(false),
    INCREMENTAL_INDEX(false),
    GC(false),
    FEDERATION_SERVICE(false),
    EVIDENCE(false);

    private final boolean timestampType;

    NodeEventCursorType(boolean timestampType) {
        this.timestampType = timestampType;
    }

    /**
     * The event category name of the cursor type.
     */
    public String getName() {
        return name();
    }

    /**
     * True when the cursor's marker is an event time (epoch millis) rather than an event id.
     */
    public boolean isTimestampType() {
        return timestampType;
    }
}
