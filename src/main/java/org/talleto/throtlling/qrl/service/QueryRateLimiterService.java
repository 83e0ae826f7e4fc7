package org.talleto.throtlling.qrl.service;

/**
 * The database query rate limiter: throttles JDBC queries per thread type.
 */
public interface QueryRateLimiterService {

    /**
     * True when the query rate limiter is switched off by configuration.
     */
    boolean isFeatureDisabled();

    /**
     * Computes the slowed-down percentages of the last interval and publishes the limiter metrics.
     */
    void collectMetrics();
}
