package org.talleto.util;

import java.util.concurrent.Callable;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

@UtilityClass
public class StopWatchUtil {

    /**
     * Executes a callable while measuring execution time using the provided StopWatch.
     *
     * @param stopWatch the timer used to measure the callable's execution time
     * @param callable  the code to execute and time
     * @param <T>       the return type of the callable
     * @return the return value of the callable
     * @throws Exception if the callable throws an exception
     */
    public static <T> T measureTime(StopWatch stopWatch, Callable<T> callable) throws Exception {
        try {
            // The watch must not be running on entry: start throws IllegalStateException
            // otherwise, and the finally block then stops the task that was already running.
            stopWatch.start();
            T result = callable.call();
            // Stopped here on normal completion. If the callable throws, the finally block stops
            // the watch, so the failed run is still recorded and the watch is left reusable.
            stopWatch.stop();
            return result;
        } finally {
            // just in case stop wasn't called - stop the watch
            if (stopWatch.isRunning()) {
                stopWatch.stop();
            }
        }
    }

    /**
     * Executes a runnable while measuring execution time using the provided StopWatch.
     *
     * @param stopWatch the timer used to measure the execution time
     * @param runnable  the code to execute and time
     * @throws IllegalStateException if the stop watch is already running
     */
    public static void measureTime(StopWatch stopWatch, Runnable runnable) {
        try {
            stopWatch.start();
            runnable.run();
            stopWatch.stop();
        } finally {
            // just in case stop wasn't called - stop the watch
            if (stopWatch.isRunning()) {
                stopWatch.stop();
            }
        }
    }

    /**
     * Measures and logs the execution time of a runnable task using SLF4J.
     *
     * @param logger     the logger to use
     * @param level      the log level to log the time in
     * @param logTemplate a template like: {@code "Operation took {} ms"}; {@code {}} is replaced with {@link StopWatch#getTotalTimeMillis()} value
     * @param runnable   the task to execute and time
     */
    public static void measureAndLogTime(Logger logger, Level level, String logTemplate, Runnable runnable) {
        // A fresh watch per call, so the total time covers only this runnable.
        StopWatch stopWatch = new StopWatch();
        measureTime(stopWatch, runnable);
        // Logged only when the runnable completes normally. An exception propagates before this
        // line.
        LogUtil.log(logger, level, logTemplate, stopWatch.getTotalTimeMillis());
    }
}
