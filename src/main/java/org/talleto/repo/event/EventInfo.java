package org.talleto.repo.event;

import jakarta.annotation.Nullable;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.talleto.event.EventType;

/**
 * An entry of the node event log: its id (the order of the log), time, type, full path and hints.
 */
@Getter
@ToString
@EqualsAndHashCode
public class EventInfo implements NodeEvent {
    private final long eventId;
    private final long timestamp;
    private final EventType type;
    private final String path;
    @Nullable
    private final Set<String> hints;

    public EventInfo(long eventId, long timestamp, EventType type, String path, @Nullable Set<String> hints) {
        this.eventId = eventId;
        this.timestamp = timestamp;
        this.type = type;
        this.path = path;
        this.hints = hints;
    }
}
