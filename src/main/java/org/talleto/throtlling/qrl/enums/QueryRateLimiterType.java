package org.talleto.throtlling.qrl.enums;

import org.talleto.throtlling.common.enums.IRateLimiterType;

/**
 * The query rate limiter a JDBC query is charged to, chosen per thread. SYSTEM work is never throttled.
 * The message is the log line written when a limiter slowed queries down: its arguments are the permits
 * per time frame, the time frame in milliseconds and the slowed-down percentage.
 */
public enum QueryRateLimiterType implements IRateLimiterType {
    DEFAULT("Query rate limiter (default): limit of {} queries per {} ms slowed down queries {}% of the time"),
    LOW_PRIORITY("Query rate limiter (low priority): limit of {} queries per {} ms slowed down queries {}% of the time"),
    SYSTEM("Query rate limiter (system): limit of {} queries per {} ms slowed down queries {}% of the time");

    private final String message;

    QueryRateLimiterType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
