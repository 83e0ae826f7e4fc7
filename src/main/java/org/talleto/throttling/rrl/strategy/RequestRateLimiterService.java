/*
 * Entry point that acquires a permit from the limiter for a given request type and reports each
 * type's counters keyed by counter name.
 */
package org.talleto.throttling.rrl.strategy;

import java.util.Map;

import org.talleto.download.RateLimiterException;
import org.talleto.throtlling.rrl.enums.RequestRateLimiterType;

public interface RequestRateLimiterService {
    void acquirePermit(RequestRateLimiterType rateLimiterType) throws RateLimiterException;

    boolean isFeatureDisabled();

    Map<RequestRateLimiterType, Map<String, Long>> getMetrics();
}
