/*
 * Throttles queries with two Guava rate limiters, one on query count and one on total execution
 * time, each handed out in whole time-frame batches. acquirePermit spends a locally counted batch
 * of count permits and a shared time budget, and blocks on the matching limiter only when a batch
 * is used up. updateExecutionTime then draws each finished query's duration from that budget.
 * Blocked time accumulates in the metrics object returned by getMetrics, and the protected acquire
 * hooks let the simulation subclass replace blocking with bookkeeping.
 */
package org.talleto.throttling.qrl.type;

import com.google.common.util.concurrent.RateLimiter;

import jakarta.annotation.Nonnull;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throtlling.qrl.model.QueryRateLimiterMetrics;

@Slf4j
public sealed class EnabledQueryRateLimiter implements ArtifactoryQueryRateLimiter permits
        SimulationQueryRateLimiter {

    private final QueryRateLimiterType qrlType;

    protected final int permitsPerTimeFrame;
    protected final int timeFrameMillis;
    protected final int timeQuota;
    protected final RateLimiter queryCountRateLimiter;
    protected final RateLimiter queryTimeRateLimiter;
    protected final QueryRateLimiterMetrics qrlMetrics;

    /**
     * Count permits left in the current batch; it starts at 0, so the first acquirePermit takes a
     * batch. It is only touched under the object lock.
     */
    protected int availablePermits;
    /**
     * Milliseconds of execution time left in the current budget. It is atomic because
     * updateExecutionTime runs without the lock; it starts at 0 and can go negative when queries
     * overrun it.
     */
    protected final AtomicInteger availableTimeQuota;

    protected EnabledQueryRateLimiter(@Nonnull QueryRateLimiterType qrlType, int permitsPerTimeFrame,
                                      int timeFrameMillis, int timeQuota) {
        qrlMetrics = new QueryRateLimiterMetrics();
        availableTimeQuota = new AtomicInteger(0);

        this.qrlType = qrlType;
        this.permitsPerTimeFrame = permitsPerTimeFrame;
        this.timeFrameMillis = timeFrameMillis;
        this.timeQuota = timeQuota;

        // Each limiter runs at the per-second rate of its budget, so one full-batch acquire is
        // paid back over roughly one time-frame before the next batch is granted.
        queryCountRateLimiter = RateLimiter.create(calculatePermitsPerSecondRate(permitsPerTimeFrame, timeFrameMillis));
        queryTimeRateLimiter = RateLimiter.create(calculatePermitsPerSecondRate(timeQuota, timeFrameMillis));
    }

    private double calculatePermitsPerSecondRate(int permitsPerTimeFrame, int timeFrameMillis) {
        // Fractional rate, so 50 per 60000 ms gives about 0.83 permits per second.
        double permitsPerSecond = 1000.0 * permitsPerTimeFrame / Math.max(1, timeFrameMillis);
        log.debug("{} query rate limiter: Converting {}/{} to {} permits per second",
                qrlType, permitsPerTimeFrame, timeFrameMillis, permitsPerSecond);
        return permitsPerSecond;
    }

    /**
     * Acquires permit to execute the operation. May block if necessary.
     */
    @Override
    public synchronized void acquirePermit() {
        if (availablePermits > 0) {
            availablePermits--;
        } else {
            acquireCountPermitInternal();
            availablePermits = permitsPerTimeFrame - 1; // -1 for the current permit
        }

        // A budget driven to zero or below by charged time triggers a fresh batch. Any overrun is
        // discarded because the budget is reset to timeQuota, not topped up.
        if (availableTimeQuota.get() <= 0) {
            acquireTimePermitInternal();
            availableTimeQuota.set(timeQuota);
        }

        qrlMetrics.incrementTotalQueries();
    }

    /**
     * Updates the execution time of the operation.
     * @param queryTime Execution time in milliseconds
     */
    @Override
    public void updateExecutionTime(int queryTime) {
        // A negative execution time is charged as the full time-frame; the charge never exceeds the time-frame
        int executionTime = queryTime < 0 ? timeFrameMillis : queryTime;
        int chargingTime = Math.min(executionTime, timeFrameMillis);

        availableTimeQuota.addAndGet(chargingTime * -1);
        qrlMetrics.addTotalChargedQueryTime(chargingTime);
    }

    protected void acquireCountPermitInternal() {
        // Guava returns the seconds spent waiting, which are converted to milliseconds for the
        // metrics.
        double acquireTime = queryCountRateLimiter.acquire(permitsPerTimeFrame);
        qrlMetrics.addTotalSlowedDownMillis((long) (1000 * acquireTime));
    }

    protected void acquireTimePermitInternal() {
        double acquireTime = queryTimeRateLimiter.acquire(timeQuota);
        qrlMetrics.addTotalSlowedDownByTimeMillis((long) (1000 * acquireTime));
    }

    public QueryRateLimiterMetrics getMetrics() {
        return qrlMetrics;
    }

    public int getPermitsPerTimeFrame() {
        return permitsPerTimeFrame;
    }

    public int getTimeFrameMillis() {
        return timeFrameMillis;
    }

    public int getTimeQuota() {
        return timeQuota;
    }
}
