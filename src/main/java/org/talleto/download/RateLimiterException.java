package org.talleto.download;

/**
 * A request to an upstream was refused by a request rate limiter.
 */
public class RateLimiterException extends RuntimeException {

    public RateLimiterException(String message) {
        super(message);
    }
}
