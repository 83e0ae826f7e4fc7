/*
 * Runs the rate limiter without ever delaying queries: each batch acquire is tried with a
 * one-nanosecond timeout, and a failed try only records when throttling would have started. When a
 * later try succeeds, the wall-clock time since that first failure is added to the same
 * slowed-down metrics the blocking limiter reports, estimating the delay real throttling would
 * have caused. The inherited acquirePermit still refills its counters after a failed try, so
 * queries keep flowing.
 */
package org.talleto.throttling.qrl.type;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;

public final class SimulationQueryRateLimiter extends EnabledQueryRateLimiter {

    /**
     * Time of the first failed count acquire in the current throttled stretch, or 0 when none is
     * pending; later failures keep the earlier timestamp.
     */
    private long simModeFailedAcquireCountTime;
    private long simModeFailedQuotaAcquireTime;

    SimulationQueryRateLimiter(@Nonnull QueryRateLimiterType qrlType, int permitsPerTimeFrame,
                               int timeFrameMillis, int timeQuota) {
        super(qrlType, permitsPerTimeFrame, timeFrameMillis, timeQuota);

        simModeFailedAcquireCountTime = 0;
        simModeFailedQuotaAcquireTime = 0;
    }

    @Override
    protected synchronized void acquireCountPermitInternal() {
        boolean acquired = queryCountRateLimiter.tryAcquire(permitsPerTimeFrame, 1, TimeUnit.NANOSECONDS);
        if (acquired) {
            if (simModeFailedAcquireCountTime != 0) {
                long acquireTime = System.currentTimeMillis() - simModeFailedAcquireCountTime;
                qrlMetrics.addTotalSlowedDownMillis(acquireTime);
                simModeFailedAcquireCountTime = 0;
            }
        } else {
            if (simModeFailedAcquireCountTime == 0) {
                simModeFailedAcquireCountTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected synchronized void acquireTimePermitInternal() {
        boolean acquired = queryTimeRateLimiter.tryAcquire(timeQuota, 1, TimeUnit.NANOSECONDS);
        if (acquired) {
            if (simModeFailedQuotaAcquireTime != 0) {
                long acquireTime = System.currentTimeMillis() - simModeFailedQuotaAcquireTime;
                qrlMetrics.addTotalSlowedDownByTimeMillis(acquireTime);
                simModeFailedQuotaAcquireTime = 0;
            }
        } else {
            if (simModeFailedQuotaAcquireTime == 0) {
                simModeFailedQuotaAcquireTime = System.currentTimeMillis();
            }
        }
    }
}
