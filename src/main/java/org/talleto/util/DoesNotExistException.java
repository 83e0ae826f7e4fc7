package org.talleto.util;

/**
 * The item asked for does not exist.
 */
public class DoesNotExistException extends RuntimeException {

    public DoesNotExistException(String message) {
        super(message);
    }
}
