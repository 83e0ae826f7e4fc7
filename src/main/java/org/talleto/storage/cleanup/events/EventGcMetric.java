package org.talleto.storage.cleanup.events;

/**
 * Running totals for the events GC, kept since the implementing bean was created.
 */
public interface EventGcMetric {

    long getCleanedBytes();

    long getEventsCount();

    long getDeleteBinariesCount();

}
