/*
 * A runtime exception for a refused token request, carrying an error code such as InvalidRequest
 * beside the message for callers to read.
 */
package org.talleto.security.token.exception;

import org.talleto.security.token.TokenResponseErrorCode;

/**
 * A token request was refused.
 */
public class TokenRequestException extends RuntimeException {

    private final TokenResponseErrorCode errorCode;

    public TokenRequestException(TokenResponseErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public TokenResponseErrorCode getErrorCode() {
        return errorCode;
    }
}
