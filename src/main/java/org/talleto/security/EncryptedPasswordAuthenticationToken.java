/*
 * A username/password authentication token that also carries an encrypted form of the password
 * alongside the principal and credentials given to the parent token.
 */
package org.talleto.security;

import lombok.Data;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

@Data
public final class EncryptedPasswordAuthenticationToken extends UsernamePasswordAuthenticationToken {
    private final String encryptedPassword;

    public EncryptedPasswordAuthenticationToken(Object principal, Object credentials, String encryptedPassword) {
        super(principal, credentials);
        this.encryptedPassword = encryptedPassword;
    }
}
