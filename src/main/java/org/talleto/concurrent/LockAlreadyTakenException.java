package org.talleto.concurrent;

/**
 * Thrown when a lock could not be acquired within the wait time because another holder has it.
 */
public class LockAlreadyTakenException extends LockingException {

    public LockAlreadyTakenException(String message) {
        super(message);
    }
}
