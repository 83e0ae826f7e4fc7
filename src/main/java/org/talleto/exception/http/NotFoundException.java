package org.talleto.exception.http;

import org.apache.http.HttpStatus;
import org.talleto.exception.HttpStatusException;

/**
 * The requested item or feature does not exist (HTTP 404).
 */
public class NotFoundException extends HttpStatusException {

    public NotFoundException(String message) {
        super(message, HttpStatus.SC_NOT_FOUND);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause, HttpStatus.SC_NOT_FOUND);
    }
}
