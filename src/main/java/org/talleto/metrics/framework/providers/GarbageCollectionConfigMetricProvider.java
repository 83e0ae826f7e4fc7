/*
 * Publishes the number of seconds until the next scheduled garbage collection, computed from the
 * cron expression in central config. Because the report type is `DEDUPED`, `collect` emits a
 * metric only when the next execution date differs from the one stored at the last emission. It
 * also records when that emission happened, and `getLastUpdatedMillis` returns that moment. For
 * example, with a daily 02:00 cron, a collect at 01:00 emits 3600. A collect at 01:01 emits
 * nothing, and the first collect after 02:00 sees a new date and emits again.
 */
package org.talleto.metrics.framework.providers;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.cron.CronUtils;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GarbageCollectionConfigMetricProvider implements MetricProvider {

    private final CentralConfigService configService;
    /**
     * These two fields are always assigned together in `collect`, so both are null or both are
     * set.
     */
    private Date lastStoredGCExecutionDate;
    private Instant lastCollectionDate;

    @Autowired
    public GarbageCollectionConfigMetricProvider(CentralConfigService centralConfigService) {
        this.configService = centralConfigService;
    }

    @Override
    public String getName() {
        return "jfrt_artifacts";
    }

    @Override
    public String getDescription() {
        return "Artifactory Garbage Collection Config Metric Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }


    @Override
    public List<Metric> collect() {
        String gcCronExp = configService.getDescriptor().getGcConfig().getCronExp();

        Date nextExecutionDate = CronUtils.getNextExecution(gcCronExp);

        List<Metric> metrics = new ArrayList<>();

        if (null == lastStoredGCExecutionDate || !lastStoredGCExecutionDate.equals(nextExecutionDate)) {
            lastStoredGCExecutionDate = nextExecutionDate;
            lastCollectionDate = Instant.now();
            log.debug("Next GC execution date : {}", nextExecutionDate.toString());

            // The difference is measured from the instant just recorded, so it matches the
            // timestamp reported by `getLastUpdatedMillis`.
            Duration diff = Duration.between(lastCollectionDate, nextExecutionDate.toInstant());

            metrics.add(Metric.builder()
                    .name("gc_next_run")
                    .type(Metric.MetricType.SECONDS)
                    .labels(new HashMap<>())
                    .description("Next GC Run")
                    .value(diff.toSeconds())
                    .build());
        }

        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DEDUPED;
    }

    @Override
    public long getLastUpdatedMillis() {
        // The null check short-circuits before the stored date is dereferenced. The timestamp also
        // refreshes when the cron's next execution has moved since the last emission.
        if (null == lastCollectionDate ||
                lastStoredGCExecutionDate.compareTo(CronUtils.getNextExecution(configService.getDescriptor().getGcConfig().getCronExp())) != 0) {
            lastCollectionDate = Instant.now();
        }
        return lastCollectionDate.toEpochMilli();
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }

}
