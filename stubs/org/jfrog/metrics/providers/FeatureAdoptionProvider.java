// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.metrics.model.TrackingSchema;

/**
 * Keeps feature usage samples in memory and hands them out as metrics. Increases and decreases
 * add up to a running total, averages keep a running mean, set values stay until they are unset.
 */
public class FeatureAdoptionProvider implements MetricProvider {

    private final String serviceName;
    private final Map<Key, Entry> entries = new ConcurrentHashMap<>();

    public FeatureAdoptionProvider(String serviceName) {
        this.serviceName = serviceName;
    }

    public void trackIncrease(TrackingSchema sample) {
        entry(sample, Kind.TOTAL).add(sample.getValue());
    }

    public void trackDecrease(TrackingSchema sample) {
        entry(sample, Kind.TOTAL).add(-sample.getValue());
    }

    public void trackAverage(TrackingSchema sample) {
        entry(sample, Kind.AVERAGE).add(sample.getValue());
    }

    public void trackSet(TrackingSchema sample) {
        entry(sample, Kind.SET).set(sample.getValue());
    }

    public void trackUnset(TrackingSchema sample) {
        entries.remove(new Key(sample));
    }

    private Entry entry(TrackingSchema sample, Kind kind) {
        Objects.requireNonNull(sample, "sample");
        return entries.computeIfAbsent(new Key(sample), k -> new Entry(kind));
    }

    @Override
    public String getName() {
        return serviceName + "_usage";
    }

    @Override
    public String getDescription() {
        return "Feature usage of " + serviceName;
    }

    @Override
    public long getRefreshIntervalMillis() {
        return 0;
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        entries.forEach((key, entry) -> {
            Map<String, Object> labels = new HashMap<>(key.labels);
            labels.put("feature", key.feature);
            labels.put("operation", key.operation);
            labels.put("success", key.success);
            metrics.add(Metric.builder()
                    .name(key.domain)
                    .description("Usage of features in the " + key.domain + " domain")
                    .type(entry.kind == Kind.TOTAL ? Metric.MetricType.COUNTER : Metric.MetricType.GAUGE)
                    .labels(labels)
                    .value(entry.value())
                    .build());
        });
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    private enum Kind { TOTAL, AVERAGE, SET }

    private static final class Entry {
        private final Kind kind;
        private double sum;
        private long count;

        private Entry(Kind kind) {
            this.kind = kind;
        }

        synchronized void add(double value) {
            sum += value;
            count++;
        }

        synchronized void set(double value) {
            sum = value;
            count = 1;
        }

        synchronized double value() {
            return kind == Kind.AVERAGE && count > 0 ? sum / count : sum;
        }
    }

    private record Key(String feature, String domain, String operation, boolean success, Map<String, String> labels) {
        Key(TrackingSchema sample) {
            this(sample.getFeatureName(), sample.getDomain(), sample.getOperation(), sample.isSuccess(),
                    sample.getLabels() == null ? Map.of() : new TreeMap<>(sample.getLabels()));
        }
    }
}
