package org.talleto.storage.db.remote.stats.dao;

import java.util.List;

import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsStatusEntity;

/**
 * The remote repository status-code statistics table. Failures are raised as
 * {@link org.talleto.storage.StorageException}.
 */
public interface RemoteRepoStatsStatusDao {

    /**
     * Adds the entity's request count to the row of the same repository, package type, HTTP method, bucket,
     * aggregation and status code, creating the row when missing.
     */
    void additiveMerge(RemoteRepoStatsStatusEntity entity);

    /**
     * Deletes the rows of buckets older than the time (epoch millis); returns the rows deleted.
     */
    int deleteByThresholdTime(long thresholdTime);

    /**
     * The rows of the aggregation with a bucket from {@code startTime} to {@code endTime} (epoch millis,
     * inclusive), limited to the repository keys and package types when those lists are not empty.
     */
    List<RemoteRepoStatsStatusEntity> getByTimeRangeAndAggregationType(long startTime, long endTime,
            String aggregationType, List<String> repoKeys, List<String> packageTypes);
}
