package org.talleto.exception;

/**
 * The requested operation is not allowed in the current state, e.g. a configuration change that
 * does not fit the repository's content.
 */
public class InvalidOperationException extends RuntimeException {

    public InvalidOperationException(String message) {
        super(message);
    }
}
