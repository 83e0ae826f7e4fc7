package org.talleto.storage.db.remote.stats.dao;

import java.util.List;

import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;

/**
 * The daily remote repository request statistics table. Failures are raised as
 * {@link org.talleto.storage.StorageException}.
 */
public interface RemoteRepoStatsDailyDao {

    /**
     * Adds the entity's counters and sizes to the row of the same repository, package type, HTTP method and
     * bucket (the longest response time is the larger of the two; the averages are weighted by request count),
     * creating the row when missing.
     */
    void additiveMerge(RemoteRepoStatsEntity entity);

    /**
     * Deletes the rows of buckets older than the time (epoch millis); returns the rows deleted.
     */
    int deleteByThresholdTime(long thresholdTime);

    /**
     * The rows with a bucket from {@code startTime} to {@code endTime} (epoch millis, inclusive), limited to the
     * repository keys and package types when those lists are not empty, ordered by repository key and bucket.
     */
    List<RemoteRepoStatsEntity> getByTimeRange(long startTime, long endTime, List<String> repoKeys,
            List<String> packageTypes);
}
