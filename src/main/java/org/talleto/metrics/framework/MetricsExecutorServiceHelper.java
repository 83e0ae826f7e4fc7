/*
 * Creates a new single-threaded scheduled executor on each call, and MetricsServiceImpl takes one
 * each time it starts collection.
 */
package org.talleto.metrics.framework;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.stereotype.Component;

@Component
public class MetricsExecutorServiceHelper {

    public ScheduledExecutorService createMetricsScheduledExecutorService() {
        return Executors.newScheduledThreadPool(1);
    }
}
