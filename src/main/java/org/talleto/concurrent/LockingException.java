package org.talleto.concurrent;

/**
 * Thrown when a lock cannot be handled as expected (for example a task stays paused by a marker lock too long).
 */
public class LockingException extends RuntimeException {

    public LockingException(String message) {
        super(message);
    }

    public LockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
