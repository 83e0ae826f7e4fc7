// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.metrics.model.Providers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the samples of a fixed set of providers, honouring each provider's refresh interval,
 * and renders them as OpenMetrics text or as metric log lines.
 */
public class MetricsCollector {
    private static final Logger log = LoggerFactory.getLogger(MetricsCollector.class);
    private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[^a-zA-Z0-9_:]");

    private final List<MetricProvider> providers;
    private final Map<String, Collected> lastCollected = new ConcurrentHashMap<>();
    private final Map<String, Long> lastLoggedUpdate = new ConcurrentHashMap<>();
    private volatile boolean platformDependentLineBreak = true;

    MetricsCollector(List<MetricProvider> providers) {
        this.providers = List.copyOf(providers);
    }

    /**
     * True (the default) separates lines with the line separator of the platform, false with "\n".
     */
    public void setPlatformDependentLineBreak(boolean platformDependentLineBreak) {
        this.platformDependentLineBreak = platformDependentLineBreak;
    }

    /**
     * @param applicationMetricsOnly true leaves out the system metrics of the predefined providers
     * @return the current samples of all providers as OpenMetrics text
     */
    public String openMetricsCollect(boolean applicationMetricsOnly) {
        String lineBreak = lineBreak();
        StringBuilder out = new StringBuilder();
        for (MetricProvider provider : providers) {
            if (applicationMetricsOnly && Providers.isSystemProvider(provider)) {
                continue;
            }
            Map<String, List<Metric>> byName = new LinkedHashMap<>();
            for (Metric metric : samplesOf(provider)) {
                byName.computeIfAbsent(fullName(provider, metric), k -> new ArrayList<>()).add(metric);
            }
            byName.forEach((name, metrics) -> {
                Metric first = metrics.getFirst();
                String description = first.getDescription() == null ? provider.getDescription() : first.getDescription();
                out.append("# HELP ").append(name).append(' ').append(escapeHelp(description)).append(lineBreak);
                out.append("# TYPE ").append(name).append(' ').append(typeOf(first).getOpenMetricsType()).append(lineBreak);
                for (Metric metric : metrics) {
                    out.append(sampleLine(name, metric)).append(lineBreak);
                }
            });
        }
        return out.toString();
    }

    /**
     * One log message per provider, one line per sample with its time in milliseconds.
     */
    void logMetrics(Logger metricsLogger, Logger eventsLogger) {
        long now = System.currentTimeMillis();
        String lineBreak = lineBreak();
        for (MetricProvider provider : providers) {
            try {
                boolean deduped = provider.getReportType() == MetricProvider.ReportType.DEDUPED;
                if (deduped) {
                    long updated = provider.getLastUpdatedMillis();
                    Long logged = lastLoggedUpdate.get(provider.getName());
                    if (logged != null && logged == updated) {
                        continue;
                    }
                    lastLoggedUpdate.put(provider.getName(), updated);
                }
                List<Metric> metrics = samplesOf(provider);
                if (metrics.isEmpty()) {
                    continue;
                }
                List<String> lines = new ArrayList<>(metrics.size());
                for (Metric metric : metrics) {
                    lines.add(sampleLine(fullName(provider, metric), metric) + " " + now);
                }
                Logger target = deduped && eventsLogger != null ? eventsLogger : metricsLogger;
                target.info(String.join(lineBreak, lines));
            } catch (RuntimeException e) {
                log.warn("Failed to log metrics of provider '{}': {}", provider.getName(), e.getMessage());
                log.debug("Failed to log metrics of provider '{}'", provider.getName(), e);
            }
        }
    }

    private List<Metric> samplesOf(MetricProvider provider) {
        long now = System.currentTimeMillis();
        Collected previous = lastCollected.get(provider.getName());
        if (previous != null && now - previous.time < provider.getRefreshIntervalMillis()) {
            return previous.metrics;
        }
        try {
            List<Metric> metrics = provider.collect();
            List<Metric> copy = metrics == null ? List.of() : List.copyOf(metrics);
            lastCollected.put(provider.getName(), new Collected(now, copy));
            return copy;
        } catch (RuntimeException e) {
            log.warn("Metric provider '{}' failed to collect: {}", provider.getName(), e.getMessage());
            log.debug("Metric provider '{}' failed to collect", provider.getName(), e);
            return previous == null ? List.of() : previous.metrics;
        }
    }

    private String lineBreak() {
        return platformDependentLineBreak ? System.lineSeparator() : "\n";
    }

    private static Metric.MetricType typeOf(Metric metric) {
        return metric.getType() == null ? Metric.MetricType.GAUGE : metric.getType();
    }

    private static String fullName(MetricProvider provider, Metric metric) {
        String name = metric.getName() == null || metric.getName().isEmpty()
                ? provider.getName()
                : provider.getName() + "_" + metric.getName();
        String suffix = typeOf(metric).getUnitSuffix();
        if (!suffix.isEmpty() && !name.endsWith(suffix)) {
            name += suffix;
        }
        return INVALID_NAME_CHARS.matcher(name).replaceAll("_");
    }

    private static String sampleLine(String name, Metric metric) {
        StringBuilder line = new StringBuilder(name);
        Map<String, Object> labels = metric.getLabels();
        if (labels != null && !labels.isEmpty()) {
            line.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> label : new TreeMap<>(labels).entrySet()) {
                if (!first) {
                    line.append(',');
                }
                first = false;
                line.append(INVALID_NAME_CHARS.matcher(label.getKey()).replaceAll("_"))
                        .append("=\"").append(escapeLabel(String.valueOf(label.getValue()))).append('"');
            }
            line.append('}');
        }
        Number value = metric.getValue();
        line.append(' ').append(value == null ? "NaN" : formatValue(value));
        return line.toString();
    }

    private static String formatValue(Number value) {
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            if (Double.isNaN(d)) {
                return "NaN";
            }
            if (Double.isInfinite(d)) {
                return d > 0 ? "+Inf" : "-Inf";
            }
            return Double.toString(d);
        }
        return value.toString();
    }

    private static String escapeLabel(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String escapeHelp(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\n", "\\n");
    }

    private record Collected(long time, List<Metric> metrics) {
    }
}
