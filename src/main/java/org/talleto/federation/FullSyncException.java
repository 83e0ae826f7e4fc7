package org.talleto.federation;

/**
 * Exception thrown when a full sync operation fails.
 */
public class FullSyncException extends RuntimeException {
    
    public FullSyncException(String message) {
        super(message);
    }
    
    /**
     * Keeps the underlying failure as cause for logging and stack traces.
     */
    public FullSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
