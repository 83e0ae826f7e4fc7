/*
 * Holds the latest query-rate-limiter statistics for each limiter type and turns them into a flat
 * list of labelled metrics on request. A setter replaces the whole map through an atomic
 * reference, and each read works on whichever map was set last, so readers and writers need no
 * lock between them.
 */
package org.talleto.metrics.core;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.talleto.metrics.MetricsUtil;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throtlling.qrl.model.QueryRateLimiterMetrics;
import org.jfrog.metrics.model.Metric;
import org.springframework.stereotype.Component;

@Component
public class CoreMetricsRegistry {

    /**
     * Starts as an empty map, so reads return an empty list until the first set call.
     */
    private final AtomicReference<Map<QueryRateLimiterType, QueryRateLimiterMetrics>> qrlMetrics = new AtomicReference<>(
            Collections.emptyMap());

    public void setQueryRateLimiterMetrics(
            @Nonnull Map<QueryRateLimiterType, QueryRateLimiterMetrics> metrics) {
        // Stores the caller's map reference as given, replacing the previous snapshot in one step.
        qrlMetrics.set(metrics);
    }

    @Nonnull
    public List<Metric> getQueryRateLimiterMetrics() {
        List<Metric> metricList = new ArrayList<>();
        // Each limiter type adds five entries sharing one label, qrl_type, set to the lower-cased
        // enum name: for example, two types give ten metrics.
        qrlMetrics.get().forEach((type, metrics) -> {
            Map<String, Object> labels = Map.of("qrl_type", type.name().toLowerCase());
            MetricsUtil.addMetricWithLabelsToList(metricList,
                    labels, "permits", Metric.MetricType.GAUGE, "Permits", metrics.getTotalPermits());
            MetricsUtil.addMetricWithLabelsToList(metricList,
                    labels, "queries", Metric.MetricType.GAUGE, "Queries", metrics.getTotalQueries());
            MetricsUtil.addMetricWithLabelsToList(metricList,
                    labels, "charged_query_time", Metric.MetricType.GAUGE, "Charged Query Time in Millis", metrics.getTotalChargedQueryTime());
            // The two percentage values are reported as RATIO, while the counts and the charged
            // time in millis before them are GAUGE.
            MetricsUtil.addMetricWithLabelsToList(metricList,
                    labels, "slowed_down", Metric.MetricType.RATIO, "Slowed Down", metrics.getTotalSlowedDownPercentage());
            MetricsUtil.addMetricWithLabelsToList(metricList,
                    labels, "slowed_down_by_time_quota", Metric.MetricType.RATIO, "Time Slowed Down By Time Quota", metrics.getTotalSlowedDownByTimePercentage());
        });
        return metricList;
    }
}
