package org.talleto.util;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExponentialBackoff {

    /**
     *  Max backoff is 64mins only
     * @param retryCount - Num of attempts executed already.
     * @return the backoff in milliseconds
     */
    public static long backoff(int retryCount) {
        long backoffBase = TimeUnit.SECONDS.toMillis(30);
        long maxBackoff = TimeUnit.MINUTES.toMillis(64);

        // Counts of 0 and 1, and negatives, wait nothing.
        if (retryCount <= 1) {
            return 0;
        }
        log.debug("Execution backoff with retrycCount: {}", retryCount);
        // Doubles from 30 s: count 2 gives 30 s, count 3 gives 60 s, and count 9 reaches the
        // 64-minute cap of 3,840,000 ms. For huge counts the double cast saturates at
        // Long.MAX_VALUE, and min still caps it.
        long waitingTime = (long) (backoffBase * Math.pow(2, Math.max(0, retryCount - 2)));
        log.debug("Calculated backOff: {}, maxBackoff: {}", waitingTime, maxBackoff);
        return Math.min(waitingTime, maxBackoff);
    }
}
