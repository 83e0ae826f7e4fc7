package org.talleto.repo.event;

import org.talleto.event.EventType;

/**
 * An event on a node (file or folder) of a repository.
 */
public interface NodeEvent {

    /**
     * Full path of the node, "repoKey/path/in/repo".
     */
    String getPath();

    EventType getType();

    long getTimestamp();
}
