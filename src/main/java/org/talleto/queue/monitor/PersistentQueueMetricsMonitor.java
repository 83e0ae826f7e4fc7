/*
 * Turns persistent queue lifecycle callbacks into Micrometer counters and timers, and counts
 * events published to the queue's buffer. start() creates per-run data keyed by queue name and
 * end() removes it; every callback between them looks that data up and only logs a warning if it
 * is absent. loadedEvents() stores the loaded count that addFilterEvents() later subtracts from,
 * and beforeImplementor() stores a start time that afterImplementor() reads to time one handler.
 * Queue metrics are tagged with the lowercased configuration name rather than the queue name.
 */
package org.talleto.queue.monitor;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueEvent;
import org.talleto.model.RepoConfig;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.repo.event.EventInfo;
import org.talleto.spring.ConditionalOnProperties;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.storage.db.event.service.EventsMetrics;
import org.talleto.util.ExceptionUtils;
import org.jfrog.common.ClockUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperties({
        // The bean exists only when metrics are enabled and the persistent queue metrics property
        // is true; a missing property counts as true.
        @ConditionalOnProperty(name = "artifactory.metrics.enabled",havingValue = "true"),
        @ConditionalOnProperty(name = "artifactory.metrics.persistent.queue.enabled",havingValue = "true", matchIfMissing = true)
})
public class PersistentQueueMetricsMonitor implements PersistentQueueMonitor, EventsMetrics {

    private final MeterRegistry meterRegistry;
    // Concurrent map, so runs of different queue names can add and remove entries without external
    // locking.
    private final ConcurrentMap<String, PersistentQueueMonitorData> persistentQueueMonitorDataMap;
    @Setter
    private LongSupplier currentTimeSupplier = System::currentTimeMillis;
    @Setter
    private LongSupplier currentEpochTimeSupplier = ClockUtils::epochMillis;
    private RepositoryService repositoryService;

    public PersistentQueueMetricsMonitor(MeterRegistry meterRegistry, RepositoryService repositoryService) {
        this.meterRegistry = meterRegistry;
        this.repositoryService = repositoryService;
        this.persistentQueueMonitorDataMap = new ConcurrentHashMap<>();
    }

    /**
     * Counts an event published to the temporary buffer of the persistent queue, tagged by event type and,
     * when the repository can be resolved, by package and repository type.
     */
    public void reportEvent(EventInfo event) {
        Counter.Builder builder = Counter.builder("pq.events.queued")
                .description("The total number of events that were published to the temporary buffer of the persistent queue")
                .tag("type", event.getType().name());

        try {
            // Fetch the repository information based on event
            // Can throw RuntimeException
            String repoName = event.getPath().substring(0, event.getPath().indexOf("/"));
            // If this returns null, the next line throws and the catch below absorbs it, leaving
            // the event without repository tags.
            RepoConfig repoConfig = repositoryService.getRepoConfigByKey(repoName);
            builder.tag("pkgType", repoConfig.getPackageType().getType());
            builder.tag("repoType", repoConfig.getRepoType().typeNameLowercase());
        }
        catch (Exception e) {
            // We can't find the repo, the event is counted without repository tags.
            log.debug("Couldn't get repo from id: {}, path {}", event.getEventId(), event.getPath());
        }

        // Micrometer returns the already registered counter for the same name and tags, so each
        // distinct tag combination accumulates in one meter.
        builder.register(meterRegistry).increment();
    }

    @Override
    public void start(PersistentQueue persistentQueue) {
        log.trace("Start monitoring queue {}", persistentQueue.getName());
        // putIfAbsent keeps the first run's data and start time if the queue name is already being
        // monitored; the newly built data is discarded and only a warning follows.
        PersistentQueueMonitorData currentData =
                persistentQueueMonitorDataMap.putIfAbsent(persistentQueue.getName(),
                        new PersistentQueueMonitorData(
                                currentTimeSupplier.getAsLong(),
                                persistentQueue.getName(),
                                persistentQueue.getQueueConfiguration().getName().toLowerCase()
                        )
                );

        if (currentData != null) {
            log.warn("Data already found for queue {}.", persistentQueue.getName());
        }
    }

    @Override
    public void end(String queueName, PersistentQueue.TriggerResult triggerResult) {
        log.trace("Finish monitoring queue {}", queueName);
        // Removing ends the run: later callbacks for this name skip reporting until start() is
        // called again.
        PersistentQueueMonitorData data = persistentQueueMonitorDataMap.remove(queueName);
        if (data == null) {
            log.warn("No data found for queue {}. Skipping 'end' reporting", queueName);
            return;
        }

        // Run duration in milliseconds from start() to end(), both read from currentTimeSupplier.
        long durationTime = currentTimeSupplier.getAsLong() - data.getStartTriggerTime();

        Timer.builder("pq.events.bulk.consume.duration")
                .description(
                        "description: The total time spent on fetching event bulks from the persistent queue, filtering and processing them."
                )
                .tags("queue", data.getConfigurationName(),
                        "result",
                        triggerResult == null ? PersistentQueue.TriggerResult.NOT_AVAILABLE.name() : triggerResult.name()
                )
                .register(meterRegistry)
                .record(durationTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public void addFilterEvents(String queueName, List<? extends QueueEvent> eventsAfterConfigurationFilter, List<? extends QueueEvent> eventsAfterReductionFilter) {
        PersistentQueueMonitorData data = persistentQueueMonitorDataMap.get(queueName);
        if (data == null) {
            log.warn("No data found for queue {}. Skipping 'addFilterEvents' reporting", queueName);
            return;
        }

        // Worked example: 10 loaded, 7 left after the configuration filter and 5 after reduction
        // count 3 and 2 as filtered and 5 as processed. The loaded size comes from loadedEvents()
        // earlier in the same run and is 0 if it was not called.
        reportFilter(data.getConfigurationName(),
                ConsumedFilterType.FILTERED_BY_CONFIGURATION,
                data.getLoadedEventsSize() - eventsAfterConfigurationFilter.size()
        );
        reportFilter(data.getConfigurationName(),
                ConsumedFilterType.FILTERED_BY_REDUCTION_BEHAVIOR,
                eventsAfterConfigurationFilter.size() - eventsAfterReductionFilter.size()
        );

        Counter.builder("pq.events.processed")
                .description("The total number of events fetched from the persistent queue that passed filter and were processed by handlers")
                .tag("queue", data.getConfigurationName())
                .register(meterRegistry)
                .increment(eventsAfterReductionFilter.size());
    }

    @Override
    public void loadedEvents(String queueName, List<? extends QueueEvent> events) {
        PersistentQueueMonitorData data = persistentQueueMonitorDataMap.get(queueName);
        if (data == null) {
            log.warn("No data found for queue {}. Skipping 'loadedEvents' reporting", queueName);
            return;
        }
        // Kept for addFilterEvents(), which derives the configuration-filtered count from it.
        data.setLoadedEventsSize(events.size());
        reportConsumed(data.getConfigurationName(), events.size());
        // Pending time is recorded per event, so a bulk of n events adds n timer samples.
        recordPendingEventsTime(queueName, data.getConfigurationName(), events);
    }

    @Override
    public void beforeImplementor(String queueName, String key, int eventsSize) {
        PersistentQueueMonitorData data = persistentQueueMonitorDataMap.get(queueName);
        if (data == null) {
            log.warn("No data found for queue {}. Skipping 'beforeImplementor' reporting", queueName);
            return;
        }
        // Start time per handler key; a second call with the same key replaces the earlier entry,
        // and entries stay until end() drops the whole run.
        data.getExecutionsMap().put(key, new PersistentQueueMonitorData.PersistentQueueExecutionDate(
                eventsSize, currentTimeSupplier.getAsLong()));
    }

    @Override
    public void afterImplementor(String queueName, String key, @Nullable Exception exception) {
        // End time is read first so the map lookups below are not counted in the handler duration.
        long endTime = currentTimeSupplier.getAsLong();
        PersistentQueueMonitorData data = persistentQueueMonitorDataMap.get(queueName);
        if (data == null) {
            log.warn("No data found for queue {}. Skipping 'afterImplementor' reporting", queueName);
            return;
        }
        PersistentQueueMonitorData.PersistentQueueExecutionDate executionDate = data.getExecutionsMap().get(key);
        if (executionDate == null) {
            log.warn("No executionDate found for queue {}. Skipping 'afterImplementor' reporting", queueName);
            return;
        }
        long duration = endTime - executionDate.startTime();
        // The event count stored by beforeImplementor() picks the size bucket, not a count from
        // this call.
        recordExecutionTime(data.getConfigurationName(), duration, executionDate.eventsSize(), exception);
    }

    @Override
    public void startMarker(String queueName, long startMarker) {
        // No need to implement this method since we don't send markers metrics
    }

    @Override
    public void endMarker(String queueName, long endMarker) {
        // No need to implement this method since we don't send markers metrics
    }

    @Override
    public void includedErrors(String queueName, Collection<Long> errors) {
        // No need to implement this method since we don't send errors metrics
    }

    private void recordExecutionTime(String configurationName, long durationTime, int numberOfEvents, @Nullable Exception e) {
        // Each distinct tag value gets its own sub-bucket of metrics.
        // So to avoid leaks, we group the batch size into a few known labels (1, 2-9, 10+).
        String batchBucketSize = "1";
        // Examples: 0 or 1 event gives "1", 5 gives "2-9", 12 gives "10+"; counts below 2 all fall
        // into "1".
        if (numberOfEvents >= 2 && numberOfEvents <= 9) {
            batchBucketSize = "2-9";
        } else if (numberOfEvents > 9) {
            batchBucketSize = "10+";
        }

        Timer.builder("pq.events.bulk.process.duration")
                .description("The total time spent on processing event bulks, it pulled from this persistent queue (after filtering).")
                .tags("queue", configurationName,
                        "size", batchBucketSize,
                        "ex", ExceptionUtils.getErrorCause(e)
                )
                .register(meterRegistry)
                .record(durationTime, TimeUnit.MILLISECONDS);
    }

    private void recordPendingEventsTime(String queueName, String configurationName, List<? extends QueueEvent> events) {
        // Read once so every event in the bulk is measured against the same instant.
        long currentTime = currentEpochTimeSupplier.getAsLong();
        long pendingThreshold = ConstantValues.persistentQueueLagThresholdMilis.getLong();
        String configurationsNameLagList = ConstantValues.persistentQueueLagConfigurationNameFilterList.getString();

        for (QueueEvent event : events) {
            // Pending time is consume time minus event timestamp, e.g. consumed at 10000 for an
            // event stamped 4000 gives 6000 ms.
            long durationTime = currentTime - event.getTimestamp();
            Timer.builder("pq.events.pending.duration")
                    .description("The total time events spent waiting in the temporary buffer and persistent queue, until consumed.")
                    .tags("queue", configurationName)
                    .register(meterRegistry)
                    .record(durationTime, TimeUnit.MILLISECONDS);
            // Slow events are logged only at debug level, when a positive threshold is exceeded
            // and the filter list is blank or contains the configuration name; contains is a
            // substring match, so a list holding "maven" also matches a configuration named "mav".
            if (log.isDebugEnabled() && durationTime > pendingThreshold && pendingThreshold > 0
                            && (StringUtils.isBlank(configurationsNameLagList) || configurationsNameLagList.contains(configurationName))) {
                log.debug("The event with id:'{}', path:'{}', timestamp:'{}', type:'{}' took '{}' ms to be consumed for queue '{}'",
                        event.getEventId(), event.getPath(), event.getTimestamp(), event.getType(), durationTime, queueName);
            }
        }
    }

    private void reportConsumed(String configurationName, int size) {
        Counter.builder("pq.events.consumed")
                .description("The total number of events that were consumed from the persistent queue (before filtering).")
                .tag("queue", configurationName)
                .register(meterRegistry)
                .increment(size);
    }

    private void reportFilter(String configurationName, ConsumedFilterType consumedFilterType, int size) {
        // Filtered counts per configuration, split by the enum's label in the "type" tag.
        Counter.builder("pq.events.filtered")
                .description("The total number of events that were filtered out after consumptions")
                .tags("queue", configurationName, "type", consumedFilterType.getLabel())
                .register(meterRegistry)
                .increment(size);
    }

    // Labels become the "type" tag values of pq.events.filtered.
    @Getter
    private enum ConsumedFilterType {
        FILTERED_BY_CONFIGURATION("event"),
        FILTERED_BY_REDUCTION_BEHAVIOR("reduction");

        private final String label;

        ConsumedFilterType(String label) {
            this.label = label;
        }
    }

    // State of one run between start() and end(): its start time, configuration tag, loaded event
    // count and handler start times by key.
    @Getter
    private static class PersistentQueueMonitorData {
        private final long startTriggerTime;
        private final Map<String, PersistentQueueExecutionDate> executionsMap;
        private final String queueName;
        private final String configurationName;
        @Setter
        private int loadedEventsSize;

        private PersistentQueueMonitorData(long startTriggerTime, String queueName, String configurationName) {
            this.executionsMap = new HashMap<>();
            this.startTriggerTime = startTriggerTime;
            this.queueName = queueName;
            this.configurationName = configurationName;
        }

        /**
         * Event count and start time captured by beforeImplementor() for one handler key.
         */
        private record PersistentQueueExecutionDate(int eventsSize, long startTime) {
        }
    }

}
