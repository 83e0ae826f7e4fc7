package org.talleto.throtlling.common.model;

import java.util.Set;

/**
 * A rate limiter configuration: the settings of each limiter type. Stored as JSON in the configs table.
 */
public record RateLimiterConfig(Set<RateLimiterSettings> rlSettings) {
}
