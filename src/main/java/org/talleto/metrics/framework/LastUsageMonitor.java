package org.talleto.metrics.framework;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LastUsageMonitor {
    /**
     * Timestamp sentinel meaning register() has not been called yet; until then check() logs
     * nothing.
     */
    public static final int NOT_USED = -1;
    private final long maxIdleTime;
    private final String message;
    private final Supplier<Long> timeSupplier;
    private LastUsage lastUsage;

    /**
     * Creates a new LastUsageMonitor
     * @param maxIdleTime the max time in millis that is allowed for this service (api) to be idle
     * @param message the log message when the max idle is reached
     */
    public LastUsageMonitor(long maxIdleTime, String message, Supplier<Long> timeSupplier) {
        this.maxIdleTime = maxIdleTime;
        this.message = message;
        this.timeSupplier = timeSupplier;
        this.lastUsage = new LastUsage(NOT_USED, false);
    }

    public synchronized void register() {
        // A new usage clears the notified flag, so a later idle period warns again.
        this.lastUsage = new LastUsage(timeSupplier.get(), false);
    }

    public synchronized void check() {
        if (lastUsage.timestamp() == NOT_USED) {
            log.debug("No previous usage registered");
            return;
        }

        // Idle only when strictly more than maxIdleTime has passed. For example, with last use at
        // 1000 and maxIdleTime 500, warnings start at time 1501.
        boolean timeToNotify = lastUsage.timestamp() + maxIdleTime < timeSupplier.get();

        if (!timeToNotify) {
            log.debug("Idle time is ok - no need to notify");
            return;
        }

        if (lastUsage.notified()) {
            log.debug("Already notified - skipping");
            return;
        }

        log.warn(message);
        // Keeps the original timestamp but marks the period as notified, so the warning is logged
        // once per idle period.
        this.lastUsage = new LastUsage(lastUsage.timestamp(), true);
    }

    private record LastUsage(long timestamp, boolean notified) {
    }
}
