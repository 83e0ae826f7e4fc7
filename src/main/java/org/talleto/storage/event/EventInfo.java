package org.talleto.storage.event;

import java.util.Set;

import org.talleto.event.EventType;

/**
 * An event of a storage event log (for example the binary GC events), usable wherever a node event log entry
 * is.
 */
public class EventInfo extends org.talleto.repo.event.EventInfo {

    public EventInfo(long eventId, long timestamp, EventType type, String path, Set<String> hints) {
        super(eventId, timestamp, type, path, hints);
    }
}
