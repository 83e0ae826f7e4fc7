package org.talleto.devopsagent.errorcatalog.ingestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.talleto.devopsagent.errorcatalog.ErrorCatalogEvent;

/**
 * In-memory buffer between the log appender and the flush job. Each event is counted under its
 * signature (one aggregated entry per signature) and kept as a raw event. Both parts are bounded: an
 * event of a new signature beyond {@link #MAX_SIGNATURES} is dropped whole, and a raw event beyond
 * {@link #MAX_RAW_EVENTS} is dropped while its signature is still counted. Thread safe.
 */
public class ErrorCatalogEventBuffer {

    public static final int MAX_SIGNATURES = 10_000;
    public static final int MAX_RAW_EVENTS = 50_000;

    private final Object lock = new Object();
    private Map<String, AggregatedEntry> aggregated = new LinkedHashMap<>();
    private List<ErrorCatalogEvent> rawEvents = new ArrayList<>();
    private final AtomicLong overflowDropped = new AtomicLong();
    private final AtomicLong rawDropped = new AtomicLong();

    /**
     * Adds a captured event.
     */
    public void offer(ErrorCatalogEvent event) {
        synchronized (lock) {
            AggregatedEntry entry = aggregated.get(event.signatureHash());
            if (entry == null) {
                if (aggregated.size() >= MAX_SIGNATURES) {
                    overflowDropped.incrementAndGet();
                    return;
                }
                entry = new AggregatedEntry(event.signatureHash(), event.severity(), event.loggerClass(),
                        event.exceptionClass(), event.templateMessage(), 1, event.occurredAtMs());
            } else {
                entry = new AggregatedEntry(entry.signatureHash(), entry.severity(), entry.loggerClass(),
                        entry.exceptionClass(), entry.templateMessage(), entry.occurrenceCount() + 1,
                        Math.max(entry.lastOccurredAtMs(), event.occurredAtMs()));
            }
            aggregated.put(event.signatureHash(), entry);
            if (rawEvents.size() >= MAX_RAW_EVENTS) {
                rawDropped.incrementAndGet();
            } else {
                rawEvents.add(event);
            }
        }
    }

    /**
     * Hands over everything buffered so far; the buffer is empty afterwards.
     */
    public DrainResult drain() {
        synchronized (lock) {
            DrainResult result = new DrainResult(aggregated, rawEvents);
            aggregated = new LinkedHashMap<>();
            rawEvents = new ArrayList<>();
            return result;
        }
    }

    /**
     * @return the number of raw events waiting
     */
    public int rawQueueDepth() {
        synchronized (lock) {
            return rawEvents.size();
        }
    }

    /**
     * @return the number of signatures waiting
     */
    public int signatureCount() {
        synchronized (lock) {
            return aggregated.size();
        }
    }

    /**
     * @return the number of events dropped since start because the signature limit was reached
     */
    public long overflowDroppedCount() {
        return overflowDropped.get();
    }

    /**
     * @return the number of raw events dropped since start because the raw event limit was reached
     */
    public long rawDroppedCount() {
        return rawDropped.get();
    }

    /**
     * The occurrences of one signature since the last drain.
     */
    public record AggregatedEntry(String signatureHash, String severity, String loggerClass, String exceptionClass,
                                  String templateMessage, long occurrenceCount, long lastOccurredAtMs) {
    }

    /**
     * What a drain hands over: the entries by signature hash, and the raw events in arrival order.
     */
    public record DrainResult(Map<String, AggregatedEntry> aggregated, List<ErrorCatalogEvent> rawEvents) {
    }
}
