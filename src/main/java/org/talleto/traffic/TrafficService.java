package org.talleto.traffic;

/**
 * Takes the traffic entries of downloads and uploads: logs them and counts them in the repository traffic
 * statistics.
 */
public interface TrafficService {

    /**
     * Handles one finished transfer.
     */
    void handleTrafficEntry(TrafficEntry entry);
}
