/*
 * Joins the open-metrics text of MetricsService and FederationMetricsService, and tracks how
 * recently the full metrics were fetched. Each non-blank getAllOpenMetrics result records a usage
 * on the shared LastUsageMonitor. checkMetricsLastUsage asks that monitor to warn once when no
 * usage has followed for longer than collectMetricsTimeout.
 */
package org.talleto.metrics.framework;

import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.metrics.framework.federation.FederationMetricsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetricsFacade {

    private final MetricsService metricsService;
    private final LastUsageMonitor metricsServiceMonitor;
    private final FederationMetricsService federationMetricsService;

    @Autowired
    public MetricsFacade(FederationMetricsService federationMetricsService,
            MetricsService metricsService) {
        // The timeout and the warning text both come from collectMetricsTimeout, and the clock is
        // wall time in milliseconds.
        this(federationMetricsService, metricsService, new LastUsageMonitor(ConstantValues.collectMetricsTimeout.getLong(),
                "Metrics are not collected for more than %d milliseconds".formatted(ConstantValues.collectMetricsTimeout.getLong()),
                System::currentTimeMillis));
    }

    @VisibleForTesting
    MetricsFacade(FederationMetricsService federationMetricsService, MetricsService metricsService, LastUsageMonitor lastUsageMonitor) {
        this.federationMetricsService = federationMetricsService;
        this.metricsService = metricsService;
        this.metricsServiceMonitor = lastUsageMonitor;
    }

    public String getAllOpenMetrics() {
        String metrics;
        metrics = getMetrics(false);
        // Only non-blank output counts as a usage, so an empty result leaves the idle timer
        // running.
        if (StringUtils.isNotBlank(metrics)) {
            metricsServiceMonitor.register();
        }
        return metrics;
    }

    public String getApplicationOpenMetrics() {
        // Application-only fetches never record a usage.
        return getMetrics(true);
    }

    public void checkMetricsLastUsage() {
        metricsServiceMonitor.check();
    }

    private String getMetrics(boolean applicationMetricsOnly) {
        String metrics = metricsService.getOpenMetrics(applicationMetricsOnly);
        // The federation text is appended straight after, with no separator.
        metrics += federationMetricsService.getOpenMetrics(applicationMetricsOnly);
        return metrics;
    }
}
