/*
 * Runs a task only on one call out of every interval+1, counting calls in an unsynchronized
 * per-instance field, and otherwise skips it or returns a default.
 */
package org.talleto.util;

import java.util.concurrent.Callable;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.SneakyThrows;

@NotThreadSafe
public final class CounterBasedRateLimitUtil {

    private final long interval;

    private long iteration;

    public CounterBasedRateLimitUtil(long interval) {
        this.interval = interval;
        // The counter starts at interval, so the first call runs. With interval 2, calls 1, 4 and
        // 7 run, and the others are skipped.
        this.iteration = interval;
    }

    /**
     * SneakyThrows lets checked exceptions from the task propagate without being declared.
     */
    @SneakyThrows
    public void executeWithRateLimit(Runnable runnable) {
        iteration++;
        if (iteration > interval) {
            iteration = 0;
            runnable.run();
        }
    }

    @SneakyThrows
    public <T> T callWithRateLimit(Callable<T> callable, T defaultValue) {
        iteration++;
        if (iteration > interval) {
            // The counter is reset before the call, so a task that throws still uses up its turn.
            iteration = 0;
            return callable.call();
        } else {
            return defaultValue;
        }
    }
}
