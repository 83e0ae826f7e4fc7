/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package org.talleto.projects.exception;

public class AccessClientStateException extends RuntimeException {
    public AccessClientStateException(String message) {
        super(message);
    }
}
