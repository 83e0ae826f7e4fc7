/*
 * Keeps in-memory counters for shadow metrics, one LongAdder per distinct pair of metric and label
 * map, and turns them into Metric objects on request. inc adds to the counter for a key, which the
 * cache loader creates on first use; collectAndMap scans every cached key for the requested
 * metrics and builds one Metric per label combination from the counter's current sum. Collecting
 * never resets a counter, so reported values are cumulative.
 */
package org.talleto.shadow;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.metrics.model.Metric;

@Slf4j
public class ShadowMetricRegistry {

    /**
     * Note - Bytes metrics are not configured here yet
     */
    private final LoadingCache<ShadowMetricWithLabels, LongAdder> shadowMetricWithLabelsRegistry;

    public ShadowMetricRegistry() {
        // No size limit or expiry is set, so every distinct label map stays cached for the
        // registry's lifetime.
        shadowMetricWithLabelsRegistry = CacheBuilder.newBuilder().build(CacheLoader.from(k -> new LongAdder()));
    }

    public void inc(ShadowMetric metric, Map<String, Object> labels) {
        inc(metric, labels, 1);
    }

    public void inc(ShadowMetric metric, Map<String, Object> labels, long value) {
        // Only COUNTER and BYTES metrics are accepted; any other type throws before a key is
        // created.
        if (metric.getReportType() != Metric.MetricType.COUNTER &&
                metric.getReportType() != Metric.MetricType.BYTES) {
            throw new IllegalArgumentException("Only counters can be incremented.");
        }
        // The record's equality covers the label map, so two calls with equal maps, such as
        // packageType=maven and result=match, add to the same adder.
        ShadowMetricWithLabels shadowMetricWithLabels = new ShadowMetricWithLabels(metric, labels);
        shadowMetricWithLabelsRegistry.getUnchecked(shadowMetricWithLabels).add(value);
    }

    public List<Metric> collectAndMap(List<ShadowMetric> toCollect) {
        List<Metric> result = new LinkedList<>();

        for (ShadowMetric metric : toCollect) {
            if (metric.getReportType() != Metric.MetricType.BYTES &&
                    metric.getReportType() != Metric.MetricType.COUNTER) {
                continue;
            }
            List<Metric> metricsWithLabels = collectAllLabelsForMetric(metric);
            result.addAll(metricsWithLabels);
        }
        return result;
    }

    private List<Metric> collectAllLabelsForMetric(ShadowMetric shadowMetric) {
        // Filters by enum identity, so counters of other metrics are ignored, and a metric never
        // incremented yields an empty list.
        return shadowMetricWithLabelsRegistry.asMap()
                .entrySet()
                .stream()
                .filter(entry -> shadowMetric == (entry.getKey().shadowMetric()))
                .map(ShadowMetricRegistry::getMetric)
                .toList();
    }

    private static Metric getMetric(Map.Entry<ShadowMetricWithLabels, LongAdder> entry) {
        // Create map to avoid immutable collections
        Map<String, Object> allLabels = new HashMap<>(entry.getKey().labels());
        ShadowMetric metric = entry.getKey().shadowMetric();
        Metric.MetricBuilder builder = metric.toJfrogMetric().labels(allLabels);

        builder.value(entry.getValue().longValue());
        return builder.build();
    }

    private record ShadowMetricWithLabels(ShadowMetric shadowMetric, Map<String, Object> labels) {
    }
}
