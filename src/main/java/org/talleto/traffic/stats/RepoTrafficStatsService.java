package org.talleto.traffic.stats;

import org.talleto.traffic.TrafficEntry;

/**
 * Service for recording repository traffic statistics (requests and bytes transferred per repo pair).
 * Accumulates stats in memory and periodically flushes to the database via a Quartz job.
 */
public interface RepoTrafficStatsService
{
    /**
     * Record a traffic entry into the in-memory accumulator map.
     *
     * @param entry The traffic entry with repo keys, directions, and transferred size
     */
    void recordTrafficEntry(TrafficEntry entry);

    /**
     * Flush accumulated stats from memory to the database tables (hourly and daily).
     * Called by the Quartz collection job.
     */
    void flushStats();
}
