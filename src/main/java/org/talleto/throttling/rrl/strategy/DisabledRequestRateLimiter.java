/*
 * A no-op limiter strategy: acquirePermit returns at once without blocking or counting, and
 * getMetrics reports an empty map.
 */
package org.talleto.throttling.rrl.strategy;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private constructor makes create() the only way to get an instance.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DisabledRequestRateLimiter implements InternalRequestRateLimiter {
    public static DisabledRequestRateLimiter create() {
        return new DisabledRequestRateLimiter();
    }

    @Override
    public void acquirePermit() {
        // Do nothing
    }

    @Override
    public Map<String, Long> getMetrics() {
        return Map.of();
    }
}
