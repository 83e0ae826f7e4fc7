package org.talleto.security;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * A user name and password login made by the program itself (not typed at a login form).
 */
public class InternalUsernamePasswordAuthenticationToken extends UsernamePasswordAuthenticationToken {

    public InternalUsernamePasswordAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }
}
