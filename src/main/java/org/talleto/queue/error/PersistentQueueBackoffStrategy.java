package org.talleto.queue.error;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.event.work.AbstractNodeEventsErrorsBackOffStrategy;
import org.jfrog.common.ArgUtils;

@Slf4j
public class PersistentQueueBackoffStrategy extends AbstractNodeEventsErrorsBackOffStrategy {

    private final int factor;
    private final long maxTimeToWait;

    /**
     * @param factor the factor used in the backoff strategy, must be positive
     * @param maxHoursToWait the maximum time to wait between retries of failed events in hours, must be non-negative
     */
    public PersistentQueueBackoffStrategy(int factor, int maxHoursToWait) {
        // A factor of 0 would make every wait past the first zero minutes, so it is rejected.
        ArgUtils.requirePositive(factor, "factor must be positive");
        ArgUtils.requireNonNegative(maxHoursToWait, "maxHoursToWait must be non-negative");
        this.factor = factor;
        this.maxTimeToWait = TimeUnit.HOURS.toMillis(maxHoursToWait);
    }

    @Override
    public long backoff(int retryCount) {
        // The wait is factor^retryCount minutes. Factor 2 and retryCount 3 give 8 minutes (480000
        // ms). Very large powers saturate at Long.MAX_VALUE in the cast, so the cap below still
        // holds.
        long waitBeforeNextErrorRetry = TimeUnit.MINUTES.toMillis((long) Math.pow(factor, retryCount));
        // With maxHoursToWait 0, every backoff is 0.
        long backoff = Math.min(waitBeforeNextErrorRetry, maxTimeToWait);
        log.trace("Wait before next error retry: {}, backoff: {}", waitBeforeNextErrorRetry, backoff);
        return backoff;
    }
}
