package org.talleto.remote.stats;

import java.util.List;

/**
 * Filter and pagination parameters for querying remote repository stats.
 */
public record RemoteRepoStatsRequest(
        String startDate,
        String endDate,
        List<String> repoKeys,
        List<String> packageTypes,
        Float minErrorRate,
        String statusPattern,
        boolean includeStatusBreakdown,
        boolean includeDailyBreakdown,
        String sortBy,
        String order,
        int offset,
        int limit) {
}
