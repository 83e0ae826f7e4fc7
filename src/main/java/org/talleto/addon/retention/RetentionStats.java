package org.talleto.addon.retention;

/**
 * Retention statistics of artifact policies and of package policies.
 */
public record RetentionStats(RetentionStatsDetails artifactRetentionStats,
                             RetentionStatsDetails packageRetentionStats) {
}
