package org.talleto.throttling.rrl.strategy;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.download.RateLimiterException;
import org.talleto.throtlling.rrl.enums.RequestRateLimiterType;
import org.talleto.throttling.common.Utils;

/**
 * This Class implements a simple rate limiter
 */
@Slf4j
public class GenericDropRateLimiter implements InternalRequestRateLimiter {

    // Guava rate limiter
    final RateLimiter rateLimiter;
    // Type of rate limiter - remote user / artifacts, etc
    final RequestRateLimiterType rlType;
    // How many permits to allow in a unit of time
    final int permitsPerTimeFrame;

    // Holds the available reservations out of @permitsPerTimeFrame
    // that are yet to be consumed as permits
    int availablePermits;

    // Count the number of times rate limiting was applied
    final AtomicLong rateLimitedRequestsCounter = new AtomicLong(0L);

    // Count the total number of request out
    final AtomicLong totalRequestsOutCounter = new AtomicLong(0L);

    /**
     * permitsPerTimeFrame must be positive, because Guava rejects a request for zero permits in
     * tryAcquire.
     */
    GenericDropRateLimiter(RequestRateLimiterType rlType, int permitsPerTimeFrame, int timeFrameMillis) {
        this.rlType = rlType;
        this.permitsPerTimeFrame = permitsPerTimeFrame;
        this.rateLimiter = RateLimiter.create(Math.max(Utils.calculatePermitsPerSecond(rlType, permitsPerTimeFrame, timeFrameMillis), 1));
    }

    public static GenericDropRateLimiter create(@Nonnull RequestRateLimiterType rrlType, int permitsPerTimeFrame, int timeFrameMillis) {
        return new GenericDropRateLimiter(rrlType, permitsPerTimeFrame, timeFrameMillis);
    }

    /**
     * This function acquires a permit and decrements the counter - in case the counter is zero, it synchronously
     * tries to acquire @permitsPerTimeFrame and upon success it resets the counter
     *
     * @throws RateLimiterException When permit could not be acquired and blocking mode is configured
     */
    @Override
    public synchronized void acquirePermit() throws RateLimiterException {
        // Check if there are permits available from previous successful attempts
        if (availablePermits > 0) {
            // Consume permit and decrement counter
            availablePermits--;
            log.trace("Counter: {}", availablePermits);
        } else {
            // Try to acquire another batch to consume
            log.trace("Updating counter");
            // The lock keeps availablePermits, a plain int, consistent while a whole batch is
            // reserved.
            boolean acquired = acquirePermitInternal();
            if (acquired) {
                log.trace("Counter updated");
                // This call takes one permit of the batch; with permitsPerTimeFrame 10, the next 9
                // calls skip the Guava limiter.
                availablePermits = permitsPerTimeFrame - 1;
            }
        }
        // Counted on every normal return, including failed acquisitions in non-blocking mode; a
        // thrown exception skips it.
        totalRequestsOutCounter.incrementAndGet();
    }

    private boolean acquirePermitInternal() throws RateLimiterException {
        // Try to acquire @permitsPerTimeFrame in a non-blocking manner. A reservation with future time could possibly be
        // booked if it is the next reservation that is going to be resolve.
        final boolean acquired = rateLimiter.tryAcquire(permitsPerTimeFrame, 1, TimeUnit.NANOSECONDS);
        if (acquired) {
            return true;
        }
        // Update drop count metric
        rateLimitedRequestsCounter.incrementAndGet();
        // With blocking mode off, a failure is only counted and acquirePermit returns normally.
        if (ConstantValues.rrlIsBlockingModeEnabled.getBoolean()) {
            throw new RateLimiterException("Request rate limiter time exceeded");
        }
        return false;
    }

    @Override
    public Map<String, Long> getMetrics() {
        // getAndSet(0) resets both counters, so each call reports counts since the previous call.
        return Map.of("Drop Count", rateLimitedRequestsCounter.getAndSet(0),
                "Total Count", totalRequestsOutCounter.getAndSet(0));
    }
}
