/*
 * No-op limiter: acquiring a permit never blocks, and reported execution times are ignored and
 * never tracked.
 */
package org.talleto.throttling.qrl.type;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
public final class DisabledQueryRateLimiter implements ArtifactoryQueryRateLimiter {

    @Override
    public void acquirePermit() {}

    @Override
    public void updateExecutionTime(int queryTime) {}
}
