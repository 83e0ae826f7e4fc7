package org.talleto.traffic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one line per outgoing request to a remote repository to the outbound request log (the logger named
 * {@code OUTBOUND_REQUEST}): fields separated by '|'.
 */
public final class OutboundRequestLogger {

    private static final Logger log = LoggerFactory.getLogger("OUTBOUND_REQUEST");

    private OutboundRequestLogger() {
    }

    /**
     * Logs the request: repository, user, method, URL, status code, request and response length in bytes,
     * duration in milliseconds and whether the request carried credentials.
     */
    public static void log(String repoKey, String username, String method, String url, int statusCode,
            long requestContentLength, long responseContentLength, long durationMillis, boolean usesAuthentication) {
        if (!log.isInfoEnabled()) {
            return;
        }
        log.info("{}|{}|{}|{}|{}|{}|{}|{}|{}", repoKey, username, method, url, statusCode, requestContentLength,
                responseContentLength, durationMillis, usesAuthentication);
    }
}
