package org.talleto.exception;

import lombok.Getter;

/**
 * An unchecked failure that carries the HTTP status code a request that ran into it ends with.
 */
@Getter
public abstract class HttpStatusException extends RuntimeException {

    private final int errorCode;

    protected HttpStatusException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    protected HttpStatusException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
