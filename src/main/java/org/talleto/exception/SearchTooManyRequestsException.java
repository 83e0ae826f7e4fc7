package org.talleto.exception;

import org.talleto.exception.http.TooManyRequestsException;

/**
 * The search API limiter found no free permit for the user within the pending timeout (HTTP 429).
 */
public class SearchTooManyRequestsException extends TooManyRequestsException {

    public SearchTooManyRequestsException() {
        super("Too many concurrent search requests, please try again later");
    }
}
