package org.talleto.shadow;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jfrog.metrics.model.Metric;

/**
 * Class to provide single source of truth for metric name and type
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public enum ShadowMetric {
    /**
     * The key becomes the metric name. The registry only increments and collects COUNTER or BYTES
     * metrics; it rejects other types on increment and skips them on collect.
     */
    shadowedRequests("requests", "Counts the total shadowed requests",  Metric.MetricType.COUNTER);

    private final String key;
    private final String description;
    private final Metric.MetricType reportType;

    /**
     * Converts Enum to JPD Metric
     *
     * @return Initialized metric builder with name and type
     */
    public Metric.MetricBuilder toJfrogMetric() {
        return Metric.builder()
                .name(key)
                .description(description)
                .type(reportType);
    }
}
