package org.talleto.api.repo.exception;

/**
 * A copy/move that cannot go on at all; the whole operation is reverted.
 */
public class FatalCopyMoveException extends RuntimeException {

    public FatalCopyMoveException(String message) {
        super(message);
    }
}
