package org.talleto.security.access;

import org.springframework.security.core.AuthenticationException;

/**
 * The sign-in server refused a login because a precondition is not met (e.g. a required
 * multi-factor step).
 */
public class AccessAuthenticationPreconditionException extends AuthenticationException {

    public AccessAuthenticationPreconditionException(String message, Throwable cause) {
        super(message, cause);
    }
}
