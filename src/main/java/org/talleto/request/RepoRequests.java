package org.talleto.request;

import lombok.extern.slf4j.Slf4j;

/**
 * A trace of how a download request was resolved (which repositories were searched, in which
 * order), written to this class's logger at debug level, prefixed with the request's URI.
 */
@Slf4j
public final class RepoRequests {

    private RepoRequests() {
    }

    public static void logToContext(String message) {
        if (log.isDebugEnabled()) {
            var request = RequestThreadLocal.getRequest();
            if (request != null) {
                log.debug("[{}] {}", request.getRequestURI(), message);
            } else {
                log.debug(message);
            }
        }
    }
}
