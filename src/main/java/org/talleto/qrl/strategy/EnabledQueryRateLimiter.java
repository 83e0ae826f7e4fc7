package org.talleto.qrl.strategy;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.qrl.enums.QueryRateLimiterType;

@Slf4j
public final class EnabledQueryRateLimiter implements ArtifactoryQueryRateLimiter {

    /**
     * Guava {@link RateLimiter} mechanism. Permits issued per second
     */
    private final RateLimiter rateLimiter;

    private final QueryRateLimiterType qrlType;
    private final int permitsPerTimeFrame;

    /**
     * Permits left from the last batch. Only touched inside synchronized acquirePermit, and it
     * starts at 0 so the first call takes a batch.
     */
    private int availablePermits;
    /**
     * Wall-clock start of the first failed simulated acquire; 0 means no failure is pending.
     */
    private long simModeFailedAcquireTime = 0;
    private final AtomicLong totalAcquireTimeMillis = new AtomicLong(0);

    private EnabledQueryRateLimiter(QueryRateLimiterType qrlType,
                                    int permitsPerTimeFrame,
                                    int timeFrameMillis) {
        this.qrlType = qrlType;
        this.permitsPerTimeFrame = permitsPerTimeFrame;
        // qrlType must be assigned before this call because calculatePermitsPerSecondRate logs it.
        this.rateLimiter = RateLimiter.create(calculatePermitsPerSecondRate(permitsPerTimeFrame, timeFrameMillis));
    }

    public static EnabledQueryRateLimiter create(@NonNull QueryRateLimiterType qrlType,
                                                 int permitsPerTimeFrame,
                                                 int timeFrameMillis) {
        return new EnabledQueryRateLimiter(qrlType, permitsPerTimeFrame, timeFrameMillis);
    }

    private double calculatePermitsPerSecondRate(int permitsPerTimeFrame, int timeFrameMillis) {
        double permitsPerSecond = permitsPerTimeFrame * 1000D / timeFrameMillis;

        log.debug("{} query rate limiter: Converting {}/{} to {} permits per second",
                qrlType, permitsPerTimeFrame, timeFrameMillis, permitsPerSecond);
        return permitsPerSecond;
    }

    @Override
    public synchronized void acquirePermit() {
        // Permits come from the Guava limiter in batches of permitsPerTimeFrame, so only one call
        // per batch touches the limiter.
        if (availablePermits > 0) {
            availablePermits--;
        } else {
            // Acquire permits and blocks the current execution
            // thread until the required number of permits is available
            acquirePermitInternal();
            // Set available permit number exclude one acquired here
            availablePermits = permitsPerTimeFrame - 1;
        }
    }

    private void acquirePermitInternal() {
        if (ConstantValues.qrlSimulationModeEnabled.getBoolean()) {
            handleSimulationMode();
        } else {
            // acquire returns the seconds spent waiting, added here in milliseconds.
            double acquireTime = rateLimiter.acquire(permitsPerTimeFrame);
            totalAcquireTimeMillis.addAndGet((long) (1000D * acquireTime));
        }
    }

    /**
     * Simulation never holds the caller back. The batch is refilled even when the try fails, and
     * only the wait that would have happened is measured.
     */
    private void handleSimulationMode() {
        // Non-blocking attempt to see if we can acquire a permit
        boolean acquired = rateLimiter.tryAcquire(permitsPerTimeFrame, 1, TimeUnit.NANOSECONDS);

        if (acquired) {
            // We successfully acquired rate limit permits,
            // check if previously failed
            if (simModeFailedAcquireTime != 0) {
                long acquireTime = System.currentTimeMillis() - simModeFailedAcquireTime;
                totalAcquireTimeMillis.addAndGet(acquireTime);

                // Reset failed acquire time to 0
                simModeFailedAcquireTime = 0;
            }
        } else {
            // Check if we need to store time of failed acquire attempt first
            if (simModeFailedAcquireTime == 0) {
                simModeFailedAcquireTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Gets total acquire time and resets it
     *
     * @return Total permits acquire wait time in ms
     */
    public long getTotalAcquireTimeMillisAndReset() {
        // Atomic swap, so time added by another thread between the read and the reset is not lost.
        return totalAcquireTimeMillis.getAndSet(0);
    }
}
