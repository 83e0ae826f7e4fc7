package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

/**
 * The REST request is refused (HTTP 403).
 */
public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(HttpStatus.SC_FORBIDDEN, message);
    }
}
