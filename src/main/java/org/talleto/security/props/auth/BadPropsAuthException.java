package org.talleto.security.props.auth;

import org.springframework.security.core.AuthenticationException;

/**
 * A login by property (API key, props token) was refused.
 */
public class BadPropsAuthException extends AuthenticationException {

    public BadPropsAuthException(String message) {
        super(message);
    }
}
