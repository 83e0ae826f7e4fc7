package org.talleto.storage.db.traffic.stats.entity;

import lombok.Builder;

/**
 * A row of the repository traffic statistics (hourly or daily table): for one time bucket (epoch millis of its
 * start), action, actor and redirect target, the repository the requests came in through and the one that
 * served them (key, repository type, package type), the number of requests and the bytes transferred.
 */
@Builder
public record RepoTrafficStatsEntity(long updateTime, String action, String actor, String redirectTarget,
        String originRepoKey, String originRepoType, String originPackageType,
        String repoKey, String repoType, String packageType,
        long requestCount, long totalTransferredSize) {
}
