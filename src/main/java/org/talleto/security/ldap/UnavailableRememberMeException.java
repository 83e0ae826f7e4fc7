/*
 * Remember-me authentication failure that carries a message and, through the two-argument
 * constructor, the throwable that caused it.
 */
package org.talleto.security.ldap;

import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;

public class UnavailableRememberMeException extends RememberMeAuthenticationException {
    public UnavailableRememberMeException(String msg, Throwable t) {
        super(msg, t);
    }

    public UnavailableRememberMeException(String msg) {
        super(msg);
    }
}
