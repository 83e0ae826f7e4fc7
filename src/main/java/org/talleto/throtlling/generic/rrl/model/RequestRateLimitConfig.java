package org.talleto.throtlling.generic.rrl.model;

import java.util.Set;

/**
 * The per-domain request rate limiter configuration, stored as JSON in the configs table.
 */
public record RequestRateLimitConfig(Set<RequestRateLimiterSettings> rlSettings) implements IRateLimiterConfig {
}
