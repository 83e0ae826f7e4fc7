package org.talleto.servicetrust;

/**
 * Exception for service trust errors.
 */
public class ServiceTrustException extends RuntimeException {
    /**
     * Constructs a new runtime exception with the specified detail message.
     *
     * @param message the detail message.
     */
    public ServiceTrustException(String message) {
        // Unchecked, so callers need not declare it.
        super(message);
    }

}
