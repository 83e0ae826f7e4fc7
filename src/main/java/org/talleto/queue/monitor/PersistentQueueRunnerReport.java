/*
 * Collects a debug-level trace of one queue run per thread and logs it when the run ends. start
 * puts a fresh report in a ThreadLocal, and only when debug logging is on. The other monitor
 * callbacks then add loaded events, filtered ids, markers, implementor failures and included error
 * ids to that thread's report. end stamps the result and end time, logs the formatted report and
 * clears the ThreadLocal. The Spring bean itself holds no run data, since every callback reads and
 * writes the thread's own instance, so runs on different threads stay apart.
 */
package org.talleto.queue.monitor;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventException;
import org.talleto.queue.services.PersistentQueue;
import org.jfrog.common.ClockUtils;
import org.springframework.stereotype.Component;

/**
 * Queue runner report, enabled only in debug log level. Generate a lot of logging.
 */
@Slf4j
@Component
public class PersistentQueueRunnerReport implements PersistentQueueMonitor {

    /**
     * Holds the report of the run on the current thread; while it is null, every callback other
     * than start does nothing.
     */
    private static final ThreadLocal<PersistentQueueRunnerReport> tlReport = new ThreadLocal<>();
    private final Set<Long> filtered = new HashSet<>();
    /**
     * Kept in load order and may hold the same event twice if it is loaded twice; the event lines
     * printed by toString follow this order.
     */
    private final List<QueueEvent> loaded = new ArrayList<>();
    /**
     * Maps implementor key to its failure, keeping insertion order for printing; a second failure
     * for the same key replaces the first.
     */
    private final Map<String, Exception> exceptions = new LinkedHashMap<>();
    private final Set<Long> includedErrors = new HashSet<>();

    private String name;
    private long startTime;
    private long endTime;
    /**
     * -1 marks a marker that was never reported, and it prints as n/a.
     */
    private long startMarker = -1;
    private long endMarker = -1;
    private PersistentQueue.TriggerResult triggerResult;

    @Override
    public void start(PersistentQueue persistentQueue) {
        // Debug logging is checked only here, so a run started with debug off records nothing even
        // if debug is turned on before it ends.
        if (isEnabled()) {
            PersistentQueueRunnerReport report = new PersistentQueueRunnerReport();
            tlReport.set(report);
            report.startTime = ClockUtils.epochMillis();
            report.name = persistentQueue.getName();
        }
    }

    @Override
    public void end(String queueName, PersistentQueue.TriggerResult triggerResult) {
        if (isStarted()) {
            PersistentQueueRunnerReport report = report();
            report.triggerResult = triggerResult;
            report.endTime = ClockUtils.epochMillis();
            log.debug(report.toString());
            // Clearing the thread-local keeps the finished report from collecting callbacks of a
            // later run on the same pooled thread.
            tlReport.remove();
        }
    }

    @Override
    public void addFilterEvents(String queueName, List<? extends QueueEvent> eventsAfterConfigurationFilter,
                                List<? extends QueueEvent> eventsAfterReductionFilter) {
        if (isStarted()) {
            PersistentQueueRunnerReport currentReport = report();
            // Filtered ids are the events loaded so far that are missing from the reduced list,
            // compared by QueueEvent equality, so loadedEvents must be called first; e.g. loaded
            // 1,2,3 and reduced 1,3 records 2.
            List<QueueEvent> removed = ListUtils.subtract(currentReport.loaded, eventsAfterReductionFilter);
            currentReport.filtered.addAll(removed.stream().map(QueueEvent::getEventId).collect(Collectors.toSet()));
        }
    }

    @Override
    public void loadedEvents(String queueName, List<? extends QueueEvent> events) {
        if (isStarted()) {
            report().loaded.addAll(events);
        }
    }

    @Override
    public void startMarker(String queueName, long startMarker) {
        if (isStarted()) {
            report().startMarker = startMarker;
        }
    }

    @Override
    public void endMarker(String queueName, long endMarker) {
        if (isStarted()) {
            report().endMarker = endMarker;
        }
    }

    @Override
    public void beforeImplementor(String queueName, String key, int eventsSize) {
        // nothing yet
    }

    @Override
    public void afterImplementor(String queueName, String key, @Nullable Exception exception) {
        if (isStarted()) {
            if (exception != null) {
                report().exceptions.put(key, exception);
            }
        }
    }

    @Override
    public void includedErrors(String queueName, Collection<Long> errors) {
        if (isStarted()) {
            report().includedErrors.addAll(errors);
        }
    }

    private static boolean isEnabled() {
        return log.isDebugEnabled();
    }

    private static boolean isStarted() {
        return report() != null;
    }

    private static PersistentQueueRunnerReport report() {
        return tlReport.get();
    }

    @Override
    public String toString() {
        // Integer division truncates, so 2500 ms prints as 2 secs.
        long lapTime = endTime - startTime;
        int lapSecs = (int) (lapTime / 1000);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%nname: %s%n", name));
        sb.append(String.format("lapTime: %d ms (%d secs)%n", lapTime, lapSecs));
        sb.append(String.format("status: %s (%d rows loaded, %d rows filtered)%n",
                triggerResult, loaded.size(), filtered.size()));
        sb.append(String.format("marker:   %s -> %s%n",
                startMarker == -1 ? "n/a" : startMarker,
                endMarker == -1 ? "n/a" : endMarker));
        if (!loaded.isEmpty()) {
            sb.append(String.format("loaded:   %s%n", loaded.stream().map(QueueEvent::getEventId).collect(Collectors.toSet())));
        }
        if (!filtered.isEmpty()) {
            sb.append(String.format("filtered: %s%n", filtered));
        }
        if (!exceptions.isEmpty()) {
            sb.append("failed: [\n");
            exceptions.forEach((key, exception) -> sb.append(String.format("%s -> %s%n",
                    key, exception)));
            sb.append("]\n");
        }
        if (!loaded.isEmpty()) {
            sb.append("events: [\n");
            // Only QueueEventException failures name an event; other exceptions appear under
            // failed but mark no event line.
            Set<Long> failures = exceptions.values().stream()
                    .filter(QueueEventException.class::isInstance)
                    .map(exception -> ((QueueEventException) exception).getFailedEvent().getEventId())
                    .collect(Collectors.toSet());
            loaded.forEach(e -> {
                // Suffixes are appended in a fixed order, e.g. "42 -> <event>|error -> filtered ->
                // failed".
                String error = includedErrors.contains(e.getEventId()) ? "|error" : "";
                String filter = filtered.contains(e.getEventId()) ? " -> filtered" : "";
                String failure = failures.contains(e.getEventId()) ? " -> failed" : "";
                sb.append(String.format("%d -> %s%s%s%s%n", e.getEventId(), e, error, filter, failure));
            });
            sb.append("]\n");
        }

        return sb.toString();
    }
}
