package org.talleto.application.exception;

/**
 * A failure of the application-trust service integration.
 */
public class ApplicationServiceException extends Exception {

    public ApplicationServiceException(String message) {
        super(message);
    }

    public ApplicationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
