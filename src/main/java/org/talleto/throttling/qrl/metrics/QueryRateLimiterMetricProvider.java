/*
 * Supplies query rate limiter metrics to the metrics framework: collect builds a new list each
 * call and fills it from the core metrics registry only while the rate limiter service reports the
 * feature as enabled. Otherwise the list stays empty. Refresh runs every minute with continuous
 * reporting.
 */
package org.talleto.throttling.qrl.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.metrics.core.CoreMetricsRegistry;
import org.talleto.throtlling.qrl.service.QueryRateLimiterService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class QueryRateLimiterMetricProvider implements MetricProvider {
    private final QueryRateLimiterService qrlService;
    private final CoreMetricsRegistry coreMetricsRegistry;

    public boolean isAllowedInSaas() {
        return true;
    }

    @Override
    public String getName() {
        return "jfrt_qrl";
    }

    public String getDescription() {
        return "Artifactory Query Rate Limiter Metric Provider";
    }

    public long getRefreshIntervalMillis() {
        // Sixty seconds converts to 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60);
    }

    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();

        // If the feature is disabled, return empty metrics list
        if (!qrlService.isFeatureDisabled()) {
            metrics.addAll(coreMetricsRegistry.getQueryRateLimiterMetrics());
        }
        return metrics;
    }

    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    public long getLastUpdatedMillis() {
        // Always zero, whatever metrics the last collect returned.
        return 0L;
    }
}
