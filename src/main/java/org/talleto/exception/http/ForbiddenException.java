package org.talleto.exception.http;

import org.apache.http.HttpStatus;
import org.talleto.exception.HttpStatusException;

/**
 * The caller may not do what it asked for (HTTP 403).
 */
public class ForbiddenException extends HttpStatusException {

    public ForbiddenException(String message) {
        super(message, HttpStatus.SC_FORBIDDEN);
    }
}
