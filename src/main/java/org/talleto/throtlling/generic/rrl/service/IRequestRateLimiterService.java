package org.talleto.throtlling.generic.rrl.service;

import java.util.Map;

import org.talleto.download.RateLimiterException;

/**
 * Limits the rate of outgoing requests per remote domain suffix.
 */
public interface IRequestRateLimiterService {

    /**
     * True when the request rate limiter is switched off by configuration.
     */
    boolean isFeatureDisabled();

    /**
     * Takes a permit for a request to the given domain, if a limiter covers it. Over the limit the request
     * is counted, or refused with {@link RateLimiterException} in blocking mode.
     */
    void acquirePermit(String domain, boolean isHeadRequest) throws RateLimiterException;

    /**
     * Per domain suffix: counter name to value.
     */
    Map<String, Map<String, Long>> getMetrics();
}
