package org.talleto.storage.db.traffic.stats.dao;

import java.sql.SQLException;

import org.talleto.storage.db.traffic.stats.entity.RepoTrafficStatsEntity;

/**
 * A repository traffic statistics table; the hourly and daily tables share these operations.
 */
public interface AbstractRepoTrafficStatsDao {

    /**
     * Adds the entity's request count and transferred bytes to the row of the same bucket, action, actor,
     * redirect target, origin repository and repository, creating the row when missing; the repository and
     * package types of an existing row are kept.
     */
    void additiveMerge(RepoTrafficStatsEntity entity) throws SQLException;

    /**
     * Deletes the rows of buckets older than the time (epoch millis); returns the rows deleted.
     */
    int deleteByThresholdTime(long thresholdTime) throws SQLException;
}
