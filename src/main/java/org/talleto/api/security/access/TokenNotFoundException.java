package org.talleto.api.security.access;

/**
 * The token to revoke does not exist or was revoked already.
 */
public class TokenNotFoundException extends RuntimeException {

    public TokenNotFoundException(String message) {
        super(message);
    }
}
