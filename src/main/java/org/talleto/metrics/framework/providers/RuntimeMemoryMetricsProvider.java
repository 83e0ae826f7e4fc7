/*
 * Reports JVM figures read from java.lang.Runtime on every collect call: free, maximum and total
 * heap in bytes, plus the number of available processors. It keeps no state between calls, so each
 * collection reflects the moment it runs.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.List;

import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.Metric.MetricType;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

import static org.talleto.metrics.MetricsUtil.addMetricToList;

@Component
public class RuntimeMemoryMetricsProvider implements MetricProvider {

    @Override
    public String getName() {
        return "jfrt_runtime_heap";
    }

    @Override
    public String getDescription() {
        return "Artifactory Runtime Heap Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return 0;
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();

        Runtime runtime = Runtime.getRuntime();
        // freeMemory and totalMemory describe the heap currently allocated, which can grow up to
        // maxMemory. maxMemory returns Long.MAX_VALUE when the JVM has no limit.
        addMetricToList(metrics, "freememory", MetricType.BYTES, "Free Memory", runtime.freeMemory());
        addMetricToList(metrics, "maxmemory", MetricType.BYTES, "Max Memory", runtime.maxMemory());
        addMetricToList(metrics, "totalmemory", MetricType.BYTES, "Total Memory", runtime.totalMemory());
        // availableProcessors is read on each call because it can change while the JVM runs.
        addMetricToList(metrics, "processors", MetricType.COUNTER, "Available Processors", runtime.availableProcessors());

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
}
