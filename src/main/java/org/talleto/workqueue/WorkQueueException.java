package org.talleto.workqueue;

/**
 * Thrown when work cannot be handed to a work queue as asked.
 */
public class WorkQueueException extends RuntimeException {

    public WorkQueueException(String message) {
        super(message);
    }
}
