package org.talleto.throttling.qrl.type;

/**
 * Sealed: only the enabled and disabled variants, and the simulation subclass of the enabled one,
 * implement this.
 */
public sealed interface ArtifactoryQueryRateLimiter permits
        EnabledQueryRateLimiter,
        DisabledQueryRateLimiter {

    /**
     * Acquires permit to execute the operation. May block if necessary.
     */
    void acquirePermit();

    /**
     * Updates the execution time of the operation.
     * @param queryTime Execution time in milliseconds
     */
    void updateExecutionTime(int queryTime);
}
