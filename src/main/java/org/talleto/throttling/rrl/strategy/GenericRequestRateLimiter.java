/*
 * Limits outgoing requests for one domain suffix by taking batches of a whole time-frame's permits
 * from a Guava rate limiter, checked without waiting. When no batch is available, the request is
 * counted as dropped. If blocking mode is on, it is also rejected with RateLimiterException;
 * otherwise it proceeds. getMetrics reports the drop and pass-through counters and resets them.
 */
package org.talleto.throttling.rrl.strategy;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.download.RateLimiterException;
import org.talleto.throttling.common.Utils;

@Slf4j
public class GenericRequestRateLimiter implements InternalRequestRateLimiter {
    final RateLimiter rateLimiter;
    final String domainSuffix;
    final String name;
    final int permitsPerTimeFrame;
    /**
     * True only when permitsPerTimeFrame equals Integer.MAX_VALUE; such a limiter has no Guava
     * limiter and only counts requests.
     */
    final boolean isTrackingOnly;

    int availablePermits;
    boolean includeHead;
    final AtomicLong rateLimitedRequestsCounter = new AtomicLong(0);
    final AtomicLong totalUnblockedOutgoingRequestsCounter = new AtomicLong(0);

    GenericRequestRateLimiter(String name, String domainSuffix, int permitsPerTimeFrame, int timeFrameMillis,
                              boolean includeHead) {
        this.name = name;
        this.domainSuffix = domainSuffix;
        this.permitsPerTimeFrame = permitsPerTimeFrame;
        this.includeHead = includeHead;
        isTrackingOnly = permitsPerTimeFrame >= Integer.MAX_VALUE;
        rateLimiter = isTrackingOnly ? null
                : RateLimiter.create(Math.max(Utils.calculatePermitsPerSecond(permitsPerTimeFrame, timeFrameMillis), 1));
    }

    public static GenericRequestRateLimiter create(@NonNull String name, @NonNull String domainSuffix,
                                                   int permitsPerTimeFrame, int timeFrameMillis,
                                                   boolean includeHead) {
        return new GenericRequestRateLimiter(name, domainSuffix, permitsPerTimeFrame, timeFrameMillis,
                includeHead);
    }

    @Override
    public synchronized void acquirePermit() throws RateLimiterException {
        if (!isTrackingOnly) {
            if (availablePermits > 0) {
                availablePermits--;
                log.trace("Counter for {} is: {}", name, availablePermits);
            } else {
                log.trace("Updating counter for: {}", name);
                boolean acquired = acquirePermitInternal();
                // On failure availablePermits stays 0, so every following request retries the
                // batch acquire, and each miss counts as a drop until one succeeds.
                if (acquired) {
                    log.trace("Counter updated for: {}", name);
                    availablePermits = permitsPerTimeFrame - 1;
                }
            }
        }
        // Reached by every request that is not rejected; a thrown RateLimiterException skips this
        // count.
        totalUnblockedOutgoingRequestsCounter.incrementAndGet();
    }

    private boolean acquirePermitInternal() throws RateLimiterException {
        boolean acquired = rateLimiter.tryAcquire(permitsPerTimeFrame, 1, TimeUnit.NANOSECONDS);
        if (acquired) {
            return true;
        } else {
            rateLimitedRequestsCounter.incrementAndGet();

            if (ConstantValues.rrlGenericIsBlockingModeEnabled.getBoolean()) {
                // Block the request
                throw new RateLimiterException("Request rate limiter time exceeded");
            }
            return false;
        }
    }

    @Override
    public Map<String, Long> getMetrics() {
        // getAndSet(0) makes each call return the counts since the previous call, so two readers
        // would split the counts between them.
        return Map.of(
                "Drop Count", rateLimitedRequestsCounter.getAndSet(0),
                "Total Count", totalUnblockedOutgoingRequestsCounter.getAndSet(0)
        );
    }

    @Override
    public boolean shouldCountHeadRequest() {
        return includeHead;
    }
}
