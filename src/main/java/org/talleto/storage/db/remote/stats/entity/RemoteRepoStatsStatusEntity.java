package org.talleto.storage.db.remote.stats.entity;

import lombok.Builder;

/**
 * A row of the remote repository status-code statistics: for one repository, package type, HTTP method, time
 * bucket (epoch millis of its start) and aggregation ("hourly" or "daily"), the number of requests answered
 * with the status code.
 */
@Builder
public record RemoteRepoStatsStatusEntity(String repositoryKey, String repoPackageType, String httpMethod,
        long updateTime, String aggregationType, int statusCode, long requestCount) {
}
