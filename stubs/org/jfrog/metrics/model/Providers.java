// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.model;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * The system metric providers that come with the library: CPU, memory and the disk that holds the
 * var directory.
 */
public final class Providers {

    private Providers() {
    }

    /**
     * @param varDir the var directory whose disk space is reported
     * @return a new, modifiable list of the predefined providers
     */
    public static List<MetricProvider> getPredefinedProviders(String varDir) {
        List<MetricProvider> providers = new ArrayList<>();
        providers.add(new SystemProvider("sys_cpu", "System CPU", metrics -> {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            add(metrics, "load_average", Metric.MetricType.GAUGE, "System load average of the last minute",
                    os.getSystemLoadAverage());
            add(metrics, "processors", Metric.MetricType.GAUGE, "Available processors", os.getAvailableProcessors());
            if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
                add(metrics, "usage", Metric.MetricType.RATIO, "CPU usage of the whole system", sunOs.getCpuLoad());
            }
        }));
        providers.add(new SystemProvider("sys_memory", "System memory", metrics -> {
            if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
                add(metrics, "total", Metric.MetricType.BYTES, "Total physical memory", os.getTotalMemorySize());
                add(metrics, "free", Metric.MetricType.BYTES, "Free physical memory", os.getFreeMemorySize());
            }
        }));
        providers.add(new SystemProvider("sys_disk", "Disk of the var directory", metrics -> {
            File dir = new File(varDir);
            add(metrics, "total", Metric.MetricType.BYTES, "Total space of the disk", dir.getTotalSpace());
            add(metrics, "free", Metric.MetricType.BYTES, "Usable space of the disk", dir.getUsableSpace());
        }));
        return providers;
    }

    /**
     * @return true for the predefined system providers, which are not application metrics
     */
    public static boolean isSystemProvider(MetricProvider provider) {
        return provider instanceof SystemProvider;
    }

    private static void add(List<Metric> metrics, String name, Metric.MetricType type, String description,
            Number value) {
        metrics.add(Metric.builder()
                .name(name)
                .type(type)
                .description(description)
                .labels(new HashMap<>())
                .value(value)
                .build());
    }

    private record SystemProvider(String name, String description, Consumer<List<Metric>> reader)
            implements MetricProvider {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public long getRefreshIntervalMillis() {
            return 0;
        }

        @Override
        public List<Metric> collect() {
            List<Metric> metrics = new ArrayList<>();
            reader.accept(metrics);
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

        @Override
        public boolean isAllowedInSaas() {
            return true;
        }
    }
}
