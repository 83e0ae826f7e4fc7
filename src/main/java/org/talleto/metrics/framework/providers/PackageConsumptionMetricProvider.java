/*
 * Gathers package consumption metrics from the package usage counter of the analytics add-on. Each
 * collect call fetches the counter once and passes the same instance to four helpers: downloads,
 * uploads, redirects and HEAD requests. The helpers append their metrics to one shared list in
 * that order. The refresh interval is the configured collector interval in seconds minus one, with
 * a fallback when that result is negative.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.analytics.AnalyticsAddon;
import org.talleto.addon.analytics.PackageUsageCounter;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;

import static org.talleto.common.ConstantValues.consumptionUsageMetricsCollectorIntervalSeconds;
import static org.talleto.metrics.framework.packages.PackagesConsumptionMetricsHelper.collectPackagesDownloadMetrics;
import static org.talleto.metrics.framework.packages.PackagesConsumptionMetricsHelper.collectPackagesHeadRequestsMetrics;
import static org.talleto.metrics.framework.packages.PackagesConsumptionMetricsHelper.collectPackagesRedirectMetrics;
import static org.talleto.metrics.framework.packages.PackagesConsumptionMetricsHelper.collectPackagesUploadMetrics;

@Slf4j
public class PackageConsumptionMetricProvider implements MetricProvider {
    private final AddonsManager addonsManager;

    public PackageConsumptionMetricProvider(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public String getName() {
        return "jfrt_package_event";
    }

    @Override
    public String getDescription() {
        return "Packages consumption metrics";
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
    public long getRefreshIntervalMillis() {
        // Example: a configured 300 gives 299 s, which is 299000 ms. A configured 0 gives -1,
        // which falls back to 60 s. A configured 1 gives 0 ms, because only negative results fall
        // back.
        long refreshInterval = consumptionUsageMetricsCollectorIntervalSeconds.getLong() - 1;
        if (refreshInterval < 0) {
            // In case of a misconfiguration, we will set the refresh interval to 1 minute
            refreshInterval = 60;
        }
        return TimeUnit.SECONDS.toMillis(refreshInterval);
    }

    @Override
    public List<Metric> collect() {
        log.debug("Started collecting package consumption metrics");
        List<Metric> metrics = new ArrayList<>();
        // The add-on and its counter are looked up on every call, not cached in this provider.
        PackageUsageCounter packageUsageData = addonsManager.addonByType(AnalyticsAddon.class).getPackageUsageData();
        // The helpers run in this order, so download metrics come first in the returned list,
        // followed by upload, redirect and HEAD-request metrics.
        collectPackagesDownloadMetrics(metrics, packageUsageData);
        collectPackagesUploadMetrics(metrics, packageUsageData);
        collectPackagesRedirectMetrics(metrics, packageUsageData);
        collectPackagesHeadRequestsMetrics(metrics, packageUsageData);

        return metrics;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }
}
