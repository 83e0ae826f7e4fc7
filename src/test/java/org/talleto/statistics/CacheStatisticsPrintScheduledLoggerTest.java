/*
 * Attaches an in-memory logback appender to the logger of CacheStatisticsPrintScheduledLogger and
 * drives it with a Caffeine cache that records stats, checking the exact formatted messages. The
 * logger's level is switched between INFO and DEBUG during the test. The finally block restores
 * the level and detaches the appender, so other tests see the logger as before.
 */
package org.talleto.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Cache stats are logged at debug at most once per interval, as the change since the last print and the totals.
 */
class CacheStatisticsPrintScheduledLoggerTest {

    @Test
    void statsAreLoggedOncePerIntervalAsGapAndTotal() throws InterruptedException {
        Logger logger = (Logger) LoggerFactory.getLogger(CacheStatisticsPrintScheduledLogger.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        Level level = logger.getLevel();
        try {
            Cache<String, String> cache = Caffeine.newBuilder().recordStats().build();
            // The 200 is the print interval; the 250 ms sleep below must outlast it.
            CacheStatisticsPrintScheduledLogger statsLogger = new CacheStatisticsPrintScheduledLogger("tokens", 200);
            logger.setLevel(Level.INFO);
            // At INFO the call logs nothing, and it does not hold back the next print, since the
            // first DEBUG call right after still logs.
            statsLogger.logStats(cache);
            assertEquals(0, appender.list.size(), "nothing without debug");

            logger.setLevel(Level.DEBUG);
            // One put, a hit on a and a miss on b: 2 requests, 1 hit, 1 miss, so a hit rate of 1/2
            // = 0.5 in both the gap and the total line.
            cache.put("a", "1");
            cache.getIfPresent("a");
            cache.getIfPresent("b");
            statsLogger.logStats(cache);
            // Another hit right away: the interval has not passed, so this call adds nothing and
            // the list holds only the two lines of the first print.
            cache.getIfPresent("a");
            statsLogger.logStats(cache);
            assertEquals(List.of("tokens - gap stats: total requests: 2, total hits: 1, total misses: 1, eviction count: 0, hit rate: 0.5.",
                    "tokens - total stats: total requests: 2, total hits: 1, total misses: 1, eviction count: 0, hit rate: 0.5."),
                    appender.list.stream().map(ILoggingEvent::getFormattedMessage).toList(), "once per interval");

            // Once the interval has passed, the gap counts only the single hit made after the
            // first print, giving 1 request and a hit rate of 1.0; index 2 is the first line of
            // this print.
            Thread.sleep(250);
            statsLogger.logStats(cache);
            assertEquals("tokens - gap stats: total requests: 1, total hits: 1, total misses: 0, eviction count: 0, hit rate: 1.0.",
                    appender.list.get(2).getFormattedMessage());
        } finally {
            logger.setLevel(level);
            logger.detachAppender(appender);
        }
    }
}
