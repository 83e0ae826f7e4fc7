/*
 * Contract for a single request limiter; an implementation counts HEAD requests only if it
 * overrides shouldCountHeadRequest.
 */
package org.talleto.throttling.rrl.strategy;

import java.util.Map;

import org.talleto.download.RateLimiterException;

public interface InternalRequestRateLimiter {
    void acquirePermit() throws RateLimiterException;

    Map<String, Long> getMetrics();

    default boolean shouldCountHeadRequest() {
        return false;
    }
}
