package org.talleto.exception.http;

import org.apache.http.HttpStatus;
import org.talleto.exception.HttpStatusException;

/**
 * The request was refused because too many are in progress (HTTP 429).
 */
public class TooManyRequestsException extends HttpStatusException {

    public TooManyRequestsException(String message) {
        super(message, HttpStatus.SC_TOO_MANY_REQUESTS);
    }
}
