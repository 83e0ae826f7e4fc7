package org.talleto.throttling.common;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.throtlling.common.enums.IRateLimiterType;

@UtilityClass
@Slf4j
public final class Utils {

    /**
     * Integer.MAX_VALUE serves as the "no limit" permit count.
     */
    public static final int MONITORING_UNLIMITED_PERMITS = Integer.MAX_VALUE;
    // Time frame used by monitoring rate limiters.
    public static final int MONITORING_TIMEFRAME_MILLIS = 60 * 1000;

    /**
     * Converts the given permits per time frame to permits per second.
     *
     * @param rlType               the rate limiter type.
     * @param permitsPerTimeFrame  the number of permits allowed per time frame.
     * @param timeFrameMillis      the time frame in milliseconds.
     * @return the converted permits per second.
     */
    public static int calculatePermitsPerSecond(IRateLimiterType rlType, int permitsPerTimeFrame, int timeFrameMillis) {
        // The multiplication is done in long so 1000 * permits cannot overflow int. The divisor is
        // at least 1, so a zero or negative frame does not divide by zero. Example: 120 per 60000
        // ms gives 2, and 30 per 60000 ms truncates to 0.
        int permitsPerSecond = (int) (1000L * permitsPerTimeFrame / Math.max(1, timeFrameMillis));
        log.debug("{} query rate limiter: Converting {}/{} to {} permits per second",
            rlType, permitsPerTimeFrame, timeFrameMillis, permitsPerSecond);
        return permitsPerSecond;
    }

    /**
     * Converts the given permits per time frame to permits per second.
     *
     * @param permitsPerTimeFrame  the number of permits allowed per time frame.
     * @param timeFrameMillis      the time frame in milliseconds.
     * @return the converted permits per second.
     */
    public static int calculatePermitsPerSecond(int permitsPerTimeFrame, int timeFrameMillis) {
        // Same conversion without logging. Example: Integer.MAX_VALUE per 60000 ms gives 35791394.
        return (int) (1000L * permitsPerTimeFrame / Math.max(1, timeFrameMillis));
    }
}
