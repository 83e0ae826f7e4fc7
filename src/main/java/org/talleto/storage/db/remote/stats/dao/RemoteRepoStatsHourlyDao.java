package org.talleto.storage.db.remote.stats.dao;

import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;

/**
 * The hourly remote repository request statistics table. Failures are raised as
 * {@link org.talleto.storage.StorageException}.
 */
public interface RemoteRepoStatsHourlyDao {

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
}
