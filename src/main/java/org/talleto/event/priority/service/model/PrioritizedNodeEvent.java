package org.talleto.event.priority.service.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.event.EventType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.NodeEvent;

/**
 * A node event waiting in the priority list of an operator: the event (path, type, time), its priority and how
 * often it was retried.
 */
@Data
@NoArgsConstructor
public class PrioritizedNodeEvent implements NodeEvent {
    private long priorityId;
    /**
     * Full path, "repoKey/path/in/repo".
     */
    private String path;
    private EventType type;
    private String operatorId;
    private int priority;
    private long timestamp;
    private int retryCount;

    public RepoPath getRepoPath() {
        return RepoPathFactory.create(path);
    }
}
