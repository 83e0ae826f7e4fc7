package org.talleto.rest.exception;

import java.util.Map;

import jakarta.annotation.Nullable;

import lombok.Getter;

import org.apache.http.HttpStatus;

/**
 * A REST request fails with the given HTTP status (500 when none is given); the headers, if any,
 * are added to the answer.
 */
@Getter
public class RestException extends RuntimeException {

    private final int statusCode;
    @Nullable
    private final Map<String, String> headers;

    public RestException(String message) {
        this(HttpStatus.SC_INTERNAL_SERVER_ERROR, message);
    }

    public RestException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public RestException(int statusCode, String message, @Nullable Map<String, String> headers) {
        super(message);
        this.statusCode = statusCode;
        this.headers = headers;
    }
}
