package org.talleto.storage.db.remote.stats.entity;

import lombok.Builder;

/**
 * A row of the remote repository request statistics (hourly or daily table): for one repository, package type,
 * HTTP method and time bucket (epoch millis of its start), the number of requests, total and longest response
 * time (ms), average time to first byte (ms), total response bytes, the requests per status class and the
 * transfer rate (bytes per second).
 */
@Builder
public record RemoteRepoStatsEntity(String repositoryKey, String repoPackageType, String httpMethod, long updateTime,
        long totalRequestCount, long totalResponseTimeMs, long maxResponseTimeMs, long ttfbAvg,
        long totalResponseSize, long status2xxCount, long status3xxCount, long status4xxCount,
        long status5xxCount, long transferRate) {
}
