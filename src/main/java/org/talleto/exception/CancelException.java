package org.talleto.exception;

/**
 * Thrown (or recorded in a status holder) by an interceptor or validator to veto the operation in
 * progress; the error code is the HTTP status the request ends with.
 */
public class CancelException extends HttpStatusException {

    public CancelException(String message, int errorCode) {
        super(message, errorCode);
    }

    public CancelException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
