// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jfrog.metrics.model.MetricProvider;
import org.slf4j.Logger;

/**
 * Runs a set of metric providers: on a fixed interval their samples are written to a logger, and
 * the returned {@link MetricsCollector} serves them as OpenMetrics text.
 */
public class MetricsHelper {

    private final List<MetricProvider> providers;

    /**
     * @param providers             the providers to run
     * @param excludedProviderNames names of providers to leave out (blank names are ignored)
     */
    public MetricsHelper(List<MetricProvider> providers, List<String> excludedProviderNames) {
        Set<String> excluded = excludedProviderNames.stream()
                .filter(name -> name != null && !name.isBlank())
                .map(String::trim)
                .collect(Collectors.toSet());
        this.providers = providers.stream()
                .filter(provider -> !excluded.contains(provider.getName()))
                .toList();
    }

    public List<MetricProvider> getProviders() {
        return providers;
    }

    /**
     * Writes the samples of every provider each {@code intervalSecs} seconds: continuous samples to
     * {@code metricsLogger}, de-duplicated ones (only when their data changed) to {@code eventsLogger},
     * or to {@code metricsLogger} when no events logger is given.
     */
    public MetricsCollector start(Logger metricsLogger, Logger eventsLogger, long intervalSecs,
            ScheduledExecutorService executor) {
        MetricsCollector collector = new MetricsCollector(providers);
        schedule(executor, intervalSecs, () -> collector.logMetrics(metricsLogger, eventsLogger));
        return collector;
    }

    /**
     * Writes the feature usage samples of every provider to {@code logger} each
     * {@code intervalSecs} seconds.
     */
    public void startAdoption(Logger logger, long intervalSecs, ScheduledExecutorService executor) {
        MetricsCollector collector = new MetricsCollector(providers);
        schedule(executor, intervalSecs, () -> collector.logMetrics(logger, null));
    }

    private static void schedule(ScheduledExecutorService executor, long intervalSecs, Runnable task) {
        long period = Math.max(1, intervalSecs);
        executor.scheduleAtFixedRate(task, period, period, TimeUnit.SECONDS);
    }
}
