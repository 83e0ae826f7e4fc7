/*
 * Builds Metric objects and appends them to a caller's list, folding the optional "pool" label
 * into the metric name. Both public adders go through buildMetric, which asks normalizePoolName
 * for a pool suffix that fits the name rules. addMetricToList passes an empty label map, so its
 * metrics keep their plain name.
 */
package org.talleto.metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.metrics.model.Metric;

@UtilityClass
@Slf4j
public class MetricsUtil {
    /**
     * Regex to validate label metric Jfrog pool names,
     * based on prometheus restrictions for labels.
     */
    private static final Pattern POOL_NAME_PATTERN = Pattern.compile("[a-zA-Z_:][a-zA-Z0-9_:]*");
    /**
     * Matches an invalid run at the very start, or any later run of characters outside letters,
     * digits, underscore and colon; each match is replaced by one underscore.
     */
    private static final Pattern NEGATIVE_POOL_NAME_PATTERN = Pattern.compile("^[^a-zA-Z_:][^a-zA-Z0-9_:]*|[^a-zA-Z0-9_:]+");


    private static Metric buildMetric(Map<String, Object> labels, String metricName, Metric.MetricType metricType, String description, Number metricValue) {
        Object pool = labels.get("pool");
        String poolName = normalizePoolName(pool);
        // A null or blank pool keeps the plain name; otherwise, for example, "pool_active" with
        // pool "my-pool" becomes "pool_active_my_pool". The labels map is passed on unchanged, so
        // it still holds the raw pool value.
        String name = StringUtils.isBlank(poolName) ? metricName : String.join("_", metricName, poolName);
        return Metric.builder()
                .name(name)
                .type(metricType)
                .labels(labels)
                .description(description)
                .value(metricValue)
                .build();
    }

    private static String normalizePoolName(Object pool) {
        if (pool == null) return "";

        String poolName = String.valueOf(pool);
        if (POOL_NAME_PATTERN.matcher(poolName).matches()) {
            return poolName;
        }
        log.debug("Normalizing pool Name: {}", poolName);
        // For example, "my-pool" becomes "my_pool" and "1pool" becomes "_pool".
        poolName = NEGATIVE_POOL_NAME_PATTERN.matcher(poolName).replaceAll("_");
        log.debug("Pool normalized name: {}", poolName);
        return poolName;
    }

    public static void addMetricWithLabelsToList(List<Metric> metrics,
                                          Map<String, Object> labels,
                                          String metricName,
                                          Metric.MetricType metricType,
                                          String description,
                                          Number metricValue) {
        metrics.add(buildMetric(labels, metricName, metricType, description, metricValue));
    }

    public static void addMetricToList(List<Metric> metrics,
                                String metricName,
                                Metric.MetricType metricType,
                                String description,
                                Number metricValue) {
        Map<String, Object> labels = new HashMap<>();
        metrics.add(buildMetric(labels, metricName, metricType, description, metricValue));
    }
}
