package org.talleto.event.queue;

import jakarta.annotation.Nullable;

import java.util.Set;

import org.talleto.event.EventType;

/**
 * An event as a persistent queue hands it to its implementor.
 */
public interface QueueEvent {

    long getEventId();

    /**
     * Full path of the node, "repoKey/path/in/repo".
     */
    String getPath();

    EventType getType();

    long getTimestamp();

    /**
     * The hints of the event (see {@link org.talleto.event.EventHintType}), may be null.
     */
    @Nullable
    Set<String> getHints();
}
