package org.talleto.api.security;

/**
 * A stored secret could not be decrypted.
 */
public class PasswordDecryptionFailureException extends RuntimeException {

    public PasswordDecryptionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
