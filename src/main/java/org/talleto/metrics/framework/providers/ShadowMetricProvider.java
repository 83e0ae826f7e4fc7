/*
 * Hands the framework whatever metrics the shadow request service produces, on a one-minute
 * refresh interval, and adds no metrics of its own.
 */
package org.talleto.metrics.framework.providers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.talleto.shadow.ShadowRequestService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Component
public class ShadowMetricProvider implements MetricProvider {

    private final ShadowRequestService shadowRequestService;

    public ShadowMetricProvider(ShadowRequestService shadowRequestService) {
        this.shadowRequestService = shadowRequestService;
    }

    @Override
    public String getName() {
        return "jfrt_shadow";
    }

    @Override
    public String getDescription() {
        return "Artifactory Shadow testing Metric Provider";
    }

    @Override
    public List<Metric> collect() {
        // The service's list is returned as-is, with no copy or filtering here, so its contents
        // and any null result come straight from the service.
        return shadowRequestService.collectMetrics();
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Works out to 60000 ms.
        return TimeUnit.MINUTES.toMillis(1);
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
