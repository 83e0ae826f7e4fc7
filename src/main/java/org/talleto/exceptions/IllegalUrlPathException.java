package org.talleto.exceptions;

/**
 * Thrown to indicate that a url path is invalid.
 */
public class IllegalUrlPathException extends IllegalStateException {

    /**
     * Extends IllegalStateException, so handlers catching that type also catch this one.
     */
    public IllegalUrlPathException() {
        super();
    }

    public IllegalUrlPathException(String s) {
        super(s);
    }
}
