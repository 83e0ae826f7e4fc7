/*
 * Holds one snapshot of a connector's thread and connection counts, sorts it into a load state,
 * and logs when load is high. getConnectorLoadState returns HEALTHY below 80% thread usage and
 * LOADED from 80% up to but not including 100%. Once busy threads reach the maximum, it returns
 * OVERLOADED while connections are below their maximum and OUTAGE when they are not.
 * checkHeavyLoadState does not return anything; it logs, and it asks the passed service for heavy
 * activities only when every thread is busy.
 */
package org.talleto.probes.tomcat;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.talleto.system.load.event.ConnectorLoadState;
import org.talleto.throttling.lh.service.LoadHealerService;

@Slf4j
@Builder
public record ConnectorMetric(String name, long maxThreads, long currentThreadsBusy, long processedCount,
        long maxConnections, long currentConnections) {
    /**
     * Floor for the divisor, so a maxThreads of zero or less divides by 1: 0 busy of 0 gives 0.0,
     * which reads as HEALTHY.
     */
    private static final int MIN_THREADS = 1;
    private static final double THREADS_USAGE_80_PERCENT = 0.8;
    private static final double THREADS_USAGE_100_PERCENT = 1.0d;

    public void checkHeavyLoadState(LoadHealerService loadHealerService) {
        // When all threads are busy, log the heavy activities and the connections state
        if (currentThreadsBusy >= maxThreads) {
            log.info("Connector {}: all threads are busy ({} out of {}), activities that take above 20% of threads: {}",
                    name(), currentThreadsBusy, maxThreads, loadHealerService.getHeavyActivities());
            // The two checks cover both sides of the connection limit, so exactly one of these
            // lines is logged.
            if (currentConnections < maxConnections) {
                log.info("Connector {}: connections ({}) below max ({})",
                        name(), currentConnections, maxConnections);
            }
            if (currentConnections >= maxConnections) {
                log.info("Connector {}: connections at max ({}), maxConnection ({})",
                        name(), currentConnections, maxConnections);
            }
        } else {
            // Called only for its log line; the boolean result is dropped.
            isActiveThreadsOver80PercentButNotMaxedOut();
        }
    }

    /**
     * Example: 160 busy of 200 gives 0.8, so LOADED. 200 of 200 with 90 of 100 connections gives
     * OVERLOADED; with 100 of 100 connections it gives OUTAGE.
     */
    public ConnectorLoadState getConnectorLoadState() {
        if (isActiveThreadsBelow80Percent()) {
            return ConnectorLoadState.HEALTHY;
        }
        // This check also writes the heavy-load log line, so every call in the LOADED range logs.
        if (isActiveThreadsOver80PercentButNotMaxedOut()) {
            return ConnectorLoadState.LOADED;
        }
        if (isActiveThreadsMaxedOut() && isConnectionsBelowMax()) {
            return ConnectorLoadState.OVERLOADED;
        }
        if (isBothActiveThreadsAndConnectionsMaxedOut()) {
            return ConnectorLoadState.OUTAGE;
        }
        // Fallback for any input that none of the checks above match.
        return ConnectorLoadState.HEALTHY;
    }

    private boolean isBothActiveThreadsAndConnectionsMaxedOut() {
        return isActiveThreadsMaxedOut() && !isConnectionsBelowMax();
    }

    private boolean isActiveThreadsBelow80Percent() {
        return calcActiveThreadsUsage() < THREADS_USAGE_80_PERCENT;
    }

    private boolean isConnectionsBelowMax() {
        return currentConnections < maxConnections;
    }

    private boolean isActiveThreadsMaxedOut() {
        return currentThreadsBusy >= maxThreads;
    }

    private boolean isActiveThreadsOver80PercentButNotMaxedOut() {
        double activeThreadsUsage = calcActiveThreadsUsage();
        if (activeThreadsUsage >= THREADS_USAGE_80_PERCENT && activeThreadsUsage < THREADS_USAGE_100_PERCENT) {
            log.info("Connector: '{}' is under heavy load: {} busy threads out of {}",
                    name(), currentThreadsBusy, maxThreads);
            return true;
        } else {
            return false;
        }
    }

    private double calcActiveThreadsUsage() {
        return (double) currentThreadsBusy / Math.max(maxThreads, MIN_THREADS);
    }

}
