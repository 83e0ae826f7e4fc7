package org.talleto.config;

import lombok.Getter;

/**
 * A configuration change that is refused, with the HTTP status to answer with (400 unless given).
 */
@Getter
public class ConfigurationException extends RuntimeException {

    private static final int BAD_REQUEST = 400;

    private final int statusCode;

    public ConfigurationException(String message) {
        this(message, BAD_REQUEST);
    }

    public ConfigurationException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
