/*
 * Collects a debug report of one persistent queue run for each thread and logs it when the run
 * ends. The start method creates a report only when debug logging is on, and binds it to the
 * calling thread. Every other static recorder does nothing unless such a report exists on that
 * thread. The end method stamps the result and end time, logs the text, and unbinds the report.
 */
package org.talleto.queue.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.ListUtils;
import org.talleto.event.queue.QueueEventException;
import org.talleto.queue.QueueEventImpl;
import org.jfrog.common.ClockUtils;

/**
 * Helper class that tracks the persistent queue runner activity and logs a final report.
 */
@Slf4j
public class PersistentQueueRunnerReport {

    /**
     * Holds the current thread's report. It is null outside a start/end pair, which is what
     * isStarted tests.
     */
    private static final ThreadLocal<PersistentQueueRunnerReport> tlReport = new ThreadLocal<>();

    private final Set<Long> filtered = new HashSet<>();
    private final List<QueueEventImpl> loaded = new ArrayList<>();
    private final Map<String, Exception> exceptions = new LinkedHashMap<>();
    private final Set<Long> includedErrors = new HashSet<>();
    private String name;
    private long startTime;
    private long endTime;
    /**
     * A value of -1 means no marker was recorded, and it is printed as n/a.
     */
    private long startMarker = -1;
    private long endMarker = -1;
    private PersistentQueue.TriggerResult triggerResult;

    public static void start(String name) {
        if (isEnabled()) {
            PersistentQueueRunnerReport report = new PersistentQueueRunnerReport();
            // Calling start again on the same thread before end replaces the earlier report
            // without logging it.
            tlReport.set(report);
            report.startTime = ClockUtils.epochMillis();
            report.name = name;
        }
    }

    public static void end(PersistentQueue.TriggerResult triggerResult) {
        if (isStarted()) {
            PersistentQueueRunnerReport report = report();
            report.triggerResult = triggerResult;
            report.endTime = ClockUtils.epochMillis();

            log.debug(report.toString());

            // Removing the report after logging makes the recorders no-ops again, so they cannot
            // write into a finished report.
            tlReport.remove();
        }
    }

    public static void addFilterEvents(List<QueueEventImpl> before, List<QueueEventImpl> after) {
        if (isStarted()) {
            // ListUtils.subtract drops one occurrence of each element of after from before,
            // leaving the events the filter took out; e.g. before [a,b,c] and after [a,c] leaves
            // [b].
            List<QueueEventImpl> removed = ListUtils.subtract(before, after);
            // Only event ids are kept, and they are kept in a set, so filtering the same event
            // twice counts once.
            report().filtered.addAll(removed.stream().map(QueueEventImpl::getEventId).collect(Collectors.toSet()));
        }
    }

    public static void loadedEvents(List<QueueEventImpl> events) {
        if (isStarted()) {
            report().loaded.addAll(events);
        }
    }

    public static void startMarker(long startMarker) {
        if (isStarted()) {
            report().startMarker = startMarker;
        }
    }

    public static void endMarker(long endMarker) {
        if (isStarted()) {
            report().endMarker = endMarker;
        }
    }

    public static void addException(String key, Exception exception) {
        if (isStarted()) {
            report().exceptions.put(key, exception);
        }
    }

    public static void includedErrors(Collection<Long> errors) {
        if (isStarted()) {
            report().includedErrors.addAll(errors);
        }
    }

    /**
     * This is checked only in start, so the debug level at that moment decides whether the run is
     * tracked at all.
     */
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
        long lapTime = this.endTime - this.startTime;
        // This is truncating division, so 2500 ms gives 2 secs.
        int lapSecs = (int)(lapTime / 1000);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("\nname: %s\n", name));
        sb.append(String.format("lapTime: %d ms (%d secs)\n", lapTime, lapSecs));
        sb.append(String.format("status: %s (%d rows loaded, %d rows filtered)\n", this.triggerResult, this.loaded.size(), this.filtered.size()));
        sb.append(String.format("marker:   %s -> %s\n", this.startMarker == -1 ? "n/a" : this.startMarker, this.endMarker == -1 ? "n/a" : this.endMarker));
        if (!this.loaded.isEmpty()) {
            // Printed as a set of ids, so an event loaded more than once shows once here.
            sb.append(String.format("loaded:   %s\n", this.loaded.stream().map(QueueEventImpl::getEventId).collect(Collectors.toSet())));
        }
        if (!this.filtered.isEmpty()) {
            sb.append(String.format("filtered: %s\n", this.filtered));
        }
        if (!this.exceptions.isEmpty()) {
            sb.append("failed: [\n");
            // Entries print in insertion order because exceptions is a LinkedHashMap. A repeated
            // key keeps only its last exception.
            this.exceptions.forEach((key, exception) -> sb.append(String.format("%s -> %s\n", key, exception)));
            sb.append("]\n");
        }
        if (!this.loaded.isEmpty()) {
            sb.append("events: [\n");
            // Only QueueEventException entries name a failed event. Other exceptions appear in the
            // failed block but mark no event below.
            Set<Long> failures = this.exceptions.values().stream()
                    .filter(exception -> exception instanceof QueueEventException)
                    .map(exception -> ((QueueEventException) exception).getFailedEvent().getEventId())
                    .collect(Collectors.toSet());
            this.loaded.forEach(e -> {
                // Each loaded event gets one line with suffixes: |error if its id was passed to
                // includedErrors, -> filtered if it was filtered out, and -> failed if a
                // QueueEventException named it.
                String error = this.includedErrors.contains(e.getEventId()) ? "|error" : "";
                String filter = this.filtered.contains(e.getEventId()) ? " -> filtered" : "";
                String failure = failures.contains(e.getEventId()) ? " -> failed" : "";
                sb.append(String.format("%d -> %s%s%s%s\n", e.getEventId(), e, error, filter, failure));
            });
            sb.append("]\n");
        }
        return sb.toString();
    }

}
