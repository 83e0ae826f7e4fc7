package org.talleto.sh.cleanup.events;

/**
 * Running totals for the events GC, kept since the implementing bean was created.
 */
public interface EventGcMetric {

    long getCleanedBytes();

    long getEventsCount();

    long getDeleteBinariesCount();

    /**
     * Binaries whose deletion failed.
     */
    long getDeleteFailuresCount();

    /**
     * Events dropped after their retries ran out.
     */
    long getRetryExhaustedCount();

    /**
     * Events dropped as duplicates of another event in the same batch.
     */
    long getDedupCount();

    /**
     * Events merged into a later event of the same binary.
     */
    long getSquashedCount();

}
