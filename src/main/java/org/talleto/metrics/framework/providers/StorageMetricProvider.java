/*
 * Reports the used storage size as a single byte metric, read from the injected
 * StorageMetricCollector. collect returns an empty list when the instance is entitled to cold
 * storage. It also omits the metric when the collector reports a negative size, so a size of zero
 * is still reported but a negative value never is.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ContextHelper;
import org.talleto.entitlement.EntitlementType;
import org.talleto.metrics.MetricsUtil;
import org.talleto.storage.service.StorageMetricCollector;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageMetricProvider implements MetricProvider {
    private final StorageMetricCollector collector;

    @Autowired
    public StorageMetricProvider(StorageMetricCollector collector) {
        this.collector = collector;
    }

    @Override
    public String getName() {
        return "jfrt_storage";
    }

    @Override
    public String getDescription() {
        return "Artifactory Storage Metric Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return 0;
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // The entitlement is checked before the collector is read, so a cold-storage instance
        // never queries the storage size.
        if (isColdInstance()) {
            return metrics;
        }
        long storageSize = collector.get().getStorageSize();
        if (storageSize >= 0) {
            MetricsUtil.addMetricToList(metrics, "current_total_size", Metric.MetricType.BYTES, "Used Storage", storageSize);
        }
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

    private boolean isColdInstance() {
        // AddonsManager is looked up from the application context on every call rather than being
        // held as an injected field.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        return addonsManager.isEntitled(EntitlementType.COLD_STORAGE);
    }
}
