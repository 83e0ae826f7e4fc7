package org.talleto.request.audit;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Feature Flag: Service that records distinct HTTP header names observed on incoming requests and
 * periodically flushes the distinct set to the logs. Flushing is scheduled separately by
 * {@link HttpHeadersAuditJob} with a configurable cron expression.
 */
public interface HttpHeadersAuditService {

    /**
     * Records all HTTP header names from the given request. Header names are normalized to lowercase
     * and accumulated in an in-memory distinct set. Header values are never recorded.
     */
    void recordHeaderNames(HttpServletRequest request);

    /**
     * Logs the distinct set of HTTP header names accumulated so far.
     * Called by {@link HttpHeadersAuditJob}.
     */
    void flush();
}
