package org.talleto.throtlling.generic.rrl.model;

import java.util.Set;

/**
 * The per-domain request rate limiter configuration.
 */
public interface IRateLimiterConfig {

    Set<RequestRateLimiterSettings> rlSettings();
}
