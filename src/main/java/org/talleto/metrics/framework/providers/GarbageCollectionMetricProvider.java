/*
 * Turns the record of the most recent garbage collection run, fetched from the injected datastore
 * service, into three labelled metrics: duration in seconds, bytes cleaned and binaries removed.
 * All three metrics share one label map built from the run's start time, end time, status name and
 * strategy. Both collect and getLastUpdatedMillis store the run's start time in the startDate
 * field. When the service has no record, collect returns an empty list and getLastUpdatedMillis
 * returns the last start time it saw.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.talleto.sh.cleanup.GarbageCollectionDatastoreService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.Metric.MetricType;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.metrics.MetricsUtil.addMetricWithLabelsToList;

@Component
public class GarbageCollectionMetricProvider implements MetricProvider {

    private static final Logger log = LoggerFactory.getLogger(GarbageCollectionMetricProvider.class);
    /**
     * Start time of the last run record seen by either method; a long field, so it is 0 until a
     * non-null record arrives.
     */
    private long startDate;
    private final GarbageCollectionDatastoreService garbageCollectionDatastoreService;

    @Autowired
    public GarbageCollectionMetricProvider(GarbageCollectionDatastoreService gcService) {
        this.garbageCollectionDatastoreService = gcService;
    }

    @Override
    public String getName() {
        return "jfrt_artifacts_gc";
    }

    @Override
    public String getDescription() {
        return "Artifactory Garbage Collection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Works out to 60000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        GarbageCollectorInfo data = garbageCollectionDatastoreService.getLastGCRunInfo();
        // With no run record, collect returns an empty list rather than metrics with missing
        // values, and startDate keeps its previous value.
        if (null == data) {
            log.debug("GC Store data is null, hence ignoring to collect metrics.");
            return metrics;
        }
        startDate = data.getGcStartTime();
        // convert to seconds
        float durationInSecs = (float)(data.getGcEndTime() - data.getGcStartTime()) / 1000;
        // The same map instance is passed to all three metrics, so each carries the same start,
        // end, status and strategy labels for this run.
        Map<String, Object> labels = new HashMap<>();
        labels.put("start", startDate);
        labels.put("end", data.getGcEndTime());
        labels.put("status", data.getStatus().name());
        labels.put("type", data.getStrategy());
        addMetricWithLabelsToList(metrics, labels, "duration", MetricType.SECONDS,
                "Time taken for garbage collection", durationInSecs);
        addMetricWithLabelsToList(metrics, labels, "size_cleaned", MetricType.BYTES,
                "Total Bytes recovered by Garbage Collection", data.getTotalSizeCleaned().get());
        addMetricWithLabelsToList(metrics, labels, "binaries", MetricType.GAUGE,
                "Total number of binaries removed by Garbage Collection", data.getBinariesCleaned().get());
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DEDUPED;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Refreshes startDate from the current record when one exists; otherwise it returns the
        // value cached by an earlier call, or 0 if no record was ever seen.
        if (null != garbageCollectionDatastoreService.getLastGCRunInfo()) {
            startDate = garbageCollectionDatastoreService.getLastGCRunInfo().getGcStartTime();
        }
        return startDate;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }
}
