package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

/**
 * The caller is not allowed to do what the REST request asks (HTTP 403).
 */
public class AuthorizationRestException extends RestException {

    public AuthorizationRestException(String message) {
        super(HttpStatus.SC_FORBIDDEN, message);
    }
}
