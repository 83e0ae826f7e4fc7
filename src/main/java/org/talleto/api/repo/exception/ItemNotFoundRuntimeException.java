package org.talleto.api.repo.exception;

/**
 * An item (or repository) that was asked for does not exist.
 */
public class ItemNotFoundRuntimeException extends RuntimeException {

    public ItemNotFoundRuntimeException(String message) {
        super(message);
    }
}
