package org.talleto.api.security;

/**
 * The current user may not do what was asked.
 */
public class AuthorizationException extends RuntimeException {

    public AuthorizationException(String message) {
        super(message);
    }
}
