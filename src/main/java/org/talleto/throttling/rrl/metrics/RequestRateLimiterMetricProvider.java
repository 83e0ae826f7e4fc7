/*
 * Publishes request rate limiter counters as labelled COUNTER metrics on a 60-second refresh. Each
 * collect call walks the service's metrics per domain suffix and emits one metric per counter.
 * Each metric is labelled with that suffix and with the current blocking-mode flag.
 */
package org.talleto.throttling.rrl.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.metrics.MetricsUtil;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class RequestRateLimiterMetricProvider implements MetricProvider {
    private final IRequestRateLimiterService rrlService;

    public boolean isAllowedInSaas() {
        return true;
    }

    @Override
    public String getName() {
        return "jfrt_rrl";
    }

    public String getDescription() {
        return "Artifactory Request Rate Limiter Metric Provider";
    }

    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();

        // A disabled feature yields an empty list rather than null.
        if (rrlService.isFeatureDisabled()) {
            return metrics;
        }

        rrlService.getMetrics().forEach((domainSuffix, rlMetrics) -> {
            // The blocking flag is read on every collect, so a changed setting shows up in the
            // labels of the next report.
            Map<String, Object> labels = Map.of(
                    "domainSuffix", domainSuffix,
                    "isBlockingEnabled", ConstantValues.rrlGenericIsBlockingModeEnabled.getBoolean()
            );
            // Metric names are derived from the counter key, so "Drop Count" becomes "drop_count";
            // the original key is passed along as well.
            rlMetrics.forEach((metricKey, metricValue) ->
                    MetricsUtil.addMetricWithLabelsToList(metrics, labels,
                            metricKey.toLowerCase().replace(" ", "_"),
                            Metric.MetricType.COUNTER, metricKey, metricValue)
            );
        });

        return metrics;
    }

    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    public long getLastUpdatedMillis() {
        return 0;
    }
}
