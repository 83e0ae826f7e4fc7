package org.talleto.schedule.monitor;

/**
 * Watches remote repositories that went offline and brings them back online once their remote answers again.
 */
public interface OnlineMonitorService {

    /**
     * Stops watching the repository (it was removed or put online otherwise).
     */
    void stopMonitorForRepo(String repoKey);
}
