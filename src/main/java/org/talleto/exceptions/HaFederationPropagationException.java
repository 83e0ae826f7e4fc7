package org.talleto.exceptions;

/**
 * Indicates that we couldn't propagate a federation config to another HA cluster member.
 */
public class HaFederationPropagationException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only a message is kept, never a cause.
     */
    public HaFederationPropagationException(String errorMessage) {
        super(errorMessage);
    }
}
