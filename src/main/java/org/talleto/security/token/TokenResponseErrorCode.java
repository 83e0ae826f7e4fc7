package org.talleto.security.token;

/**
 * Error codes of a refused token request (RFC 6749 section 5.2).
 */
public enum TokenResponseErrorCode {
    InvalidRequest("invalid_request");

    private final String code;

    TokenResponseErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
