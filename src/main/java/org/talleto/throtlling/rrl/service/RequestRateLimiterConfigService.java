package org.talleto.throtlling.rrl.service;

import org.talleto.throtlling.common.model.RateLimiterConfig;

/**
 * The stored configuration of the per-type request rate limiter.
 */
public interface RequestRateLimiterConfigService {

    RateLimiterConfig getConfig();

    void updateConfig(RateLimiterConfig rlConfig);

    void deleteConfig();
}
