package org.talleto.exception;

/**
 * An input value failed validation; the message tells the user what is expected.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
