/*
 * Logs Caffeine cache statistics at debug level, at most once per interval. Each print writes two
 * lines: the change since the last print ("gap") and the running totals. It then stores that
 * snapshot and the time for the next comparison.
 */
package org.talleto.statistics;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.ClockUtils;

@Slf4j
public class CacheStatisticsPrintScheduledLogger {
    private final String cacheName;
    private final long interval;
    private static final String LOG_TEMPLATE = "{} - {} stats: total requests: {}, total hits: {}," +
            " total misses: {}, eviction count: {}, hit rate: {}.";
    private long lastPrintTime;
    private CacheStats previous;

    public CacheStatisticsPrintScheduledLogger(String cacheName, long interval) {
        this.cacheName = cacheName;
        this.interval = interval;
        // Zero lets the first debug-enabled call print as soon as the clock is past interval.
        this.lastPrintTime = 0L;
        this.previous = CacheStats.empty();
    }

    public void logStats(Cache<String, ?> cache) {
        // Returning early skips reading the clock and the stats, and leaves the throttle state
        // unchanged while debug is off.
        if (!log.isDebugEnabled()) {
            return;
        }

        long currentTime = ClockUtils.epochMillis();
        // Strict comparison: with interval 60000 and the last print at 1000, the next print comes
        // only once the clock passes 61000.
        if (lastPrintTime + interval < currentTime) {
            CacheStats current = cache.stats();
            // Because previous starts empty, the first gap equals the totals.
            CacheStats gap = current.minus(previous);

            writeToLog(gap, "gap");
            writeToLog(current, "total");

            previous = current;
            lastPrintTime = currentTime;
        }
    }

    private void writeToLog(CacheStats stats, String alias) {
        log.debug(LOG_TEMPLATE, cacheName, alias, stats.requestCount(), stats.hitCount(), stats.missCount(),
                stats.evictionCount(), stats.hitRate());
    }
}
