package org.talleto.qrl.strategy;

/**
 * Interface representing the strategy of the QueryRateLimiter.
 */
public sealed interface ArtifactoryQueryRateLimiter permits EnabledQueryRateLimiter, DisabledQueryRateLimiter {
    /**
     * Called before each query; implementations may hold the calling thread until a permit is
     * available.
     */
    void acquirePermit();
}
