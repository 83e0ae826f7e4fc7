package org.talleto.concurrent;

/**
 * Thrown when acquiring a lock failed for a reason other than the lock being held (interruption, lock store
 * error).
 */
public class LockingFailedException extends LockingException {

    public LockingFailedException(String message) {
        super(message);
    }

    public LockingFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
