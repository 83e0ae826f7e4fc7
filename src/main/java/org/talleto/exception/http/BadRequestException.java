/*
 * Carries status 400, so code that reads the error code of an HttpStatusException ends the request
 * with Bad Request.
 */
package org.talleto.exception.http;

import org.apache.http.HttpStatus;
import org.talleto.exception.HttpStatusException;

/**
 * The request is invalid (HTTP 400).
 */
public class BadRequestException extends HttpStatusException {

    public BadRequestException(String message) {
        super(message, HttpStatus.SC_BAD_REQUEST);
    }
}
