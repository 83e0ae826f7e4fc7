package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

/**
 * The caller's credentials have expired (HTTP 401).
 */
public class ExpiredRestException extends RestException {

    public ExpiredRestException(String message) {
        super(HttpStatus.SC_UNAUTHORIZED, message);
    }
}
