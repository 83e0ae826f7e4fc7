package org.talleto.storage;

/**
 * Thrown when a cached value is asked for before it was ever computed.
 */
public class CacheUnAvailableException extends RuntimeException {

    public CacheUnAvailableException() {
        super("Cache is not available yet");
    }
}
