package org.talleto.workqueue;

/**
 * Registers work to run after the current storage session commits.
 */
@FunctionalInterface
public interface WorkQueueSessionService {

    /**
     * @return true if the callback was registered with a session, false if there is no session (the caller
     * then runs the work itself)
     */
    boolean register(WorkQueueSessionCompletionCallback callback);

    @FunctionalInterface
    interface WorkQueueSessionCompletionCallback {
        void afterCompletion();
    }
}
