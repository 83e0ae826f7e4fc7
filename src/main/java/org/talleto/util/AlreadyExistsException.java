package org.talleto.util;

/**
 * The item to create exists already (a duplicate name or key).
 */
public class AlreadyExistsException extends RuntimeException {

    public AlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
