/*
 * Unchecked exception for a failed mail send, with or without the underlying cause.
 */
package org.talleto.util;

/**
 * Sending a mail failed.
 */
public class EmailException extends RuntimeException {

    public EmailException(String message) {
        super(message);
    }

    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
