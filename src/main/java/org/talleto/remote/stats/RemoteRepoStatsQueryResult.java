package org.talleto.remote.stats;

import java.util.List;
import java.util.Map;

/**
 * Result of a remote repository stats query.
 * Contains global aggregate statistics and per-repository breakdown.
 */
public record RemoteRepoStatsQueryResult(
        String startDate,
        String endDate,
        int offset,
        int limit,
        long totalMatchedRepos,
        GlobalStats globalStats,
        List<RepoResult> repos
) {

    /**
     * Aggregated stats across the matched remote repositories.
     */
    public record GlobalStats(
            long totalRequests,
            long successfulRequests,
            long failedRequests,
            double errorRate,
            long avgResponseTimeMs,
            long avgTtfbMs,
            long totalResponseSize,
            int repoCount,
            Map<Integer, Long> byStatus,
            Map<String, Long> byStatusGroup) {
    }

    /**
     * Aggregated stats for a single remote repository over a date range.
     */
    public record RepoResult(
            String repoKey,
            String packageType,
            long totalRequests,
            long successfulRequests,
            long failedRequests,
            double errorRate,
            long avgResponseTimeMs,
            long avgTtfbMs,
            long totalResponseSize,
            long avgTransferRate,
            Map<Integer, Long> byStatus,
            Map<String, Long> byStatusGroup,
            List<DayResult> daily) {
    }

    /**
     * Stats for a single day.
     */
    public record DayResult(
            String date,
            long totalRequests,
            long avgResponseTimeMs,
            long avgTtfbMs,
            long totalResponseSize,
            Map<Integer, Long> byStatus,
            Map<String, Long> byStatusGroup) {
    }
}
