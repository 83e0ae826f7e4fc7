package org.talleto.throtlling.qrl.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one query rate limiter. Queries and charged time add up for the limiter's lifetime; the
 * slowed-down times are read once per metrics interval and reset by that read, so the percentages
 * computed from them cover one interval.
 */
public class QueryRateLimiterMetrics {

    private final AtomicLong totalQueries = new AtomicLong();
    private final AtomicLong totalChargedQueryTime = new AtomicLong();
    private final AtomicLong totalSlowedDownMillis = new AtomicLong();
    private final AtomicLong totalSlowedDownByTimeQuotaMillis = new AtomicLong();
    private volatile long totalPermits;
    private volatile int totalSlowedDownPercentage;
    private volatile int totalSlowedDownByTimePercentage;

    public void incrementTotalQueries() {
        totalQueries.incrementAndGet();
    }

    public void addTotalChargedQueryTime(int chargedTimeMillis) {
        totalChargedQueryTime.addAndGet(chargedTimeMillis);
    }

    public void addTotalSlowedDownMillis(long millis) {
        totalSlowedDownMillis.addAndGet(millis);
    }

    public void addTotalSlowedDownByTimeMillis(long millis) {
        totalSlowedDownByTimeQuotaMillis.addAndGet(millis);
    }

    public long getTotalQueries() {
        return totalQueries.get();
    }

    public long getTotalChargedQueryTime() {
        return totalChargedQueryTime.get();
    }

    /**
     * Time spent waiting for query-count permits since the previous read; the read resets it.
     */
    public long getTotalSlowedDownMillis() {
        return totalSlowedDownMillis.getAndSet(0);
    }

    /**
     * Time spent waiting for time-quota permits since the previous read; the read resets it.
     */
    public long getTotalSlowedDownByTimeQuotaMillis() {
        return totalSlowedDownByTimeQuotaMillis.getAndSet(0);
    }

    public long getTotalPermits() {
        return totalPermits;
    }

    public void setTotalPermits(long totalPermits) {
        this.totalPermits = totalPermits;
    }

    public int getTotalSlowedDownPercentage() {
        return totalSlowedDownPercentage;
    }

    public void setTotalSlowedDownPercentage(int totalSlowedDownPercentage) {
        this.totalSlowedDownPercentage = totalSlowedDownPercentage;
    }

    public int getTotalSlowedDownByTimePercentage() {
        return totalSlowedDownByTimePercentage;
    }

    public void setTotalSlowedDownByTimePercentage(int totalSlowedDownByTimePercentage) {
        this.totalSlowedDownByTimePercentage = totalSlowedDownByTimePercentage;
    }

    @Override
    public String toString() {
        return "QueryRateLimiterMetrics{queries=" + totalQueries.get() + ", chargedQueryTime=" + totalChargedQueryTime.get()
                + ", permits=" + totalPermits + ", slowedDown=" + totalSlowedDownPercentage + "%, slowedDownByTimeQuota="
                + totalSlowedDownByTimePercentage + "%}";
    }
}
