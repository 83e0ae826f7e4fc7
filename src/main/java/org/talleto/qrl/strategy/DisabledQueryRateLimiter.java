/*
 * A no-op rate limiter: acquirePermit returns at once, so callers never wait; instances come only
 * from the static create factory.
 */
package org.talleto.qrl.strategy;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DisabledQueryRateLimiter implements ArtifactoryQueryRateLimiter {
    public static DisabledQueryRateLimiter create(){
        return new DisabledQueryRateLimiter();
    }

    @Override
    public void acquirePermit() {
        // do nothing
    }
}
