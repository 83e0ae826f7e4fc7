package org.talleto.workqueue;

import java.util.ArrayList;
import java.util.List;

import org.talleto.storage.tx.SessionResourceAdapter;

/**
 * Manages the transaction completion flow of transaction completion callbacks registered by children
 * within a single transaction boundary.
 *
 */
public class WorkQueueSessionResource extends SessionResourceAdapter {
    private List<WorkQueueSessionService.WorkQueueSessionCompletionCallback> callbacks = new ArrayList<>();

    @Override
    public void afterConnectionReleased(boolean commit) {
        //Only run callbacks in case of successful commit
        if (commit) {
            // A callback that throws stops the loop, so the callbacks after it do not run.
            callbacks.forEach(callback -> {
                callback.afterCompletion();
            });
        }
    }

    /**
     * Callbacks run in the order they were added, and only after a commit.
     */
    protected void addCallback(WorkQueueSessionService.WorkQueueSessionCompletionCallback callback) {
        this.callbacks.add(callback);
    }
}
