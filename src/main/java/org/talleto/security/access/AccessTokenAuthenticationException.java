package org.talleto.security.access;

import org.springframework.security.core.AuthenticationException;

/**
 * An access token was refused (bad signature, expired, revoked) or could not be checked.
 */
public class AccessTokenAuthenticationException extends AuthenticationException {

    public AccessTokenAuthenticationException(String message) {
        super(message);
    }

    public AccessTokenAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
