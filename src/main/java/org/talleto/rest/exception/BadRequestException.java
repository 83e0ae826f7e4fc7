package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

/**
 * The REST request is invalid (HTTP 400).
 */
public class BadRequestException extends RestException {

    public BadRequestException(String message) {
        super(HttpStatus.SC_BAD_REQUEST, message);
    }
}
