package org.talleto.workqueue;

import lombok.Getter;

/**
 * Describes a named work queue: its name, its number of workers and its conflicts guard. The wait for a work
 * item is the service default unless set here.
 */
@Getter
public class WorkQueueInfo {
    private final int maxNumberOfThreads;
    private final String name;
    private final WorkQueueConflictsGuardProvider conflictsGuardProvider;
    private final Integer maxWaitForWorkItemSec;

    public WorkQueueInfo(int maxNumberOfThreads, String name,
            WorkQueueConflictsGuardProvider conflictsGuardProvider) {
        this.maxNumberOfThreads = maxNumberOfThreads;
        this.name = name;
        this.conflictsGuardProvider = conflictsGuardProvider;
        this.maxWaitForWorkItemSec = null;
    }
}
