/*
 * Reports events-based garbage collection metrics on each collect. Cumulative values come from the
 * shared `EventGcMetric`, and the waiting-event count comes from the storage events service behind
 * a time-expiring Guava memoized supplier. Every metric shares the label `type=EVENTS_GC`, and its
 * name is the matching enum constant's name. The waiting count falls back to 0 when it cannot be
 * fetched.
 */
package org.talleto.metrics.framework.providers;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.sh.cleanup.GarbageCollectorStrategy;
import org.talleto.sh.cleanup.events.EventGcMetric;
import org.talleto.sh.cleanup.events.StorageEventsService;
import org.talleto.storage.event.EventServiceBase;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.metrics.MetricsUtil.addMetricWithLabelsToList;

@Slf4j
@Component
public class EventsBaseGcMetricProvider implements MetricProvider {

    /**
     * This shared metrics object is read, not reset, on each collect.
     */
    private final EventGcMetric eventGcMetric;
    private final Supplier<Long> waitingEventsCountSupplier;

    @Autowired
    public EventsBaseGcMetricProvider(EventGcMetric eventGcMetric, StorageEventsService storageEvents) {
        // `storageEvents` is cast to `EventServiceBase`, so construction throws
        // `ClassCastException` if the bean is not one. The cache period is read once here; with a
        // setting of 5, the events count is queried at most once every 5 minutes.
        this.eventGcMetric = eventGcMetric;

        //Caching the events count to avoid querying it on every collection
        this.waitingEventsCountSupplier = Suppliers.memoizeWithExpiration(((EventServiceBase) storageEvents)::getEventsCount,
                ConstantValues.gcEventsWaitingEventCacheTimeMinutes.getInt(), TimeUnit.MINUTES);
    }

    @Override
    public String getName() {
        return "jfrt_events_gc";
    }

    @Override
    public String getDescription() {
        return "Artifactory Garbage Collection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {

        List<Metric> metrics = new ArrayList<>();
        // One mutable labels map is built per collect and passed to every metric in that call.
        Map<String, Object> labels = new HashMap<>();
        labels.put("type", GarbageCollectorStrategy.EVENTS_GC);

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.size_cleaned.name(),
                Metric.MetricType.BYTES, "Total Bytes recovered by Garbage Collection",
                eventGcMetric.getCleanedBytes());

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.binaries_deleted.name(),
                Metric.MetricType.COUNTER, "Total number of binaries removed by Garbage Collection",
                eventGcMetric.getDeleteBinariesCount());

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.failures.name(),
                Metric.MetricType.COUNTER, "Total number of binaries that Garbage Collection failed to remove",
                eventGcMetric.getDeleteFailuresCount());

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.retry_exhausted.name(),
                Metric.MetricType.COUNTER, "Total number of binaries that Garbage Collection gave up to remove",
                eventGcMetric.getRetryExhaustedCount());

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.deduped_events.name(),
                Metric.MetricType.COUNTER, "Total number of deduped events",
                eventGcMetric.getDedupCount());

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.squashed_events.name(),
                Metric.MetricType.COUNTER, "Total number of events skipped due to squashing",
                eventGcMetric.getSquashedCount());

        // The fallback of 0 keeps the waiting gauge in the output even when the count query fails,
        // instead of dropping it.
        long waitingEvents = 0;
        try {
            waitingEvents = waitingEventsCountSupplier.get();
        } catch (Exception e) {
            log.error("Failed to get events count {}", e.getMessage(), e);
        }

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.waiting.name(),
                Metric.MetricType.GAUGE, "Total number of waiting event", waitingEvents);

        addMetricWithLabelsToList(metrics, labels, GcEventsReportedMetrics.events.name(),
                Metric.MetricType.COUNTER, "Total number of event", eventGcMetric.getEventsCount());

        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // NA as ReportType is not DEDUPED
        return 0;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }

    /**
     * Constants are emitted through `name()`, so renaming one changes the published metric name.
     */
    enum GcEventsReportedMetrics {
        size_cleaned,
        binaries_deleted,
        waiting,
        events,
        failures,
        retry_exhausted,
        deduped_events,
        squashed_events,
    }

}
