// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.model;

import java.util.List;

/**
 * A source of metrics that the metrics helper collects on its schedule and on every OpenMetrics
 * scrape.
 */
public interface MetricProvider {

    /**
     * CONTINUOUS samples are written on every collection; DEDUPED samples are written only when
     * {@link #getLastUpdatedMillis()} moved since the last write.
     */
    enum ReportType {
        CONTINUOUS,
        DEDUPED
    }

    /**
     * Unique provider name; it prefixes the name of each sample it gives.
     */
    String getName();

    String getDescription();

    /**
     * Minimum time between two calls of {@link #collect()}; in between the last samples are reused.
     * 0 collects every time.
     */
    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    /**
     * Time of the data behind the samples, used by {@link ReportType#DEDUPED} providers.
     */
    long getLastUpdatedMillis();

    /**
     * Whether the provider may run on a cloud (SaaS) installation.
     */
    default boolean isAllowedInSaas() {
        return false;
    }
}
