/*
 * Stores per-status-code request counts of remote repositories in remote_repo_stats_status with
 * PostgreSQL SQL. Merges add counts into an existing row, deletes drop old buckets, and reads
 * filter by bucket range, aggregation and optional key and package lists. Every statement goes
 * through the shared JDBC helper, and SQL failures become StorageException.
 */
package org.talleto.storage.db.remote.stats.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsStatusEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The remote_repo_stats_status table.
 */
@Repository
public class RemoteRepoStatsStatusDaoImpl implements RemoteRepoStatsStatusDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public RemoteRepoStatsStatusDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public void additiveMerge(RemoteRepoStatsStatusEntity e) {
        // The conflict target needs a unique constraint over these six columns; on a clash the
        // counts add up, e.g. stored 5 plus incoming 3 leaves 8.
        update("INSERT INTO remote_repo_stats_status AS t (repository_key, repo_package_type, http_method, update_time, "
                        + "aggregation_type, status_code, request_count) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT "
                        + "(repository_key, repo_package_type, http_method, update_time, aggregation_type, status_code) "
                        + "DO UPDATE SET request_count = t.request_count + EXCLUDED.request_count",
                e.repositoryKey(), e.repoPackageType(), e.httpMethod(), e.updateTime(), e.aggregationType(),
                e.statusCode(), e.requestCount());
    }

    @Override
    public int deleteByThresholdTime(long thresholdTime) {
        // Strictly older: a bucket starting exactly at the threshold is kept.
        return update("DELETE FROM remote_repo_stats_status WHERE update_time < ?", thresholdTime);
    }

    @Override
    public List<RemoteRepoStatsStatusEntity> getByTimeRangeAndAggregationType(long startTime, long endTime,
            String aggregationType, List<String> repoKeys, List<String> packageTypes) {
        // Each array is bound twice below because every ? consumes its own parameter: one for the
        // cardinality test, one for ANY.
        String[] keys = repoKeys.toArray(String[]::new);
        String[] types = packageTypes.toArray(String[]::new);
        List<RemoteRepoStatsStatusEntity> rows = new ArrayList<>();
        // An empty array has cardinality 0, which turns that filter off, so empty lists mean every
        // key or every type; BETWEEN includes both ends.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT repository_key, repo_package_type, "
                        + "http_method, update_time, aggregation_type, status_code, request_count FROM remote_repo_stats_status"
                        + " WHERE update_time BETWEEN ? AND ? AND aggregation_type = ?"
                        + " AND (cardinality(?::text[]) = 0 OR repository_key = ANY(?::text[]))"
                        + " AND (cardinality(?::text[]) = 0 OR repo_package_type = ANY(?::text[]))",
                startTime, endTime, aggregationType, keys, keys, types, types)) {
            while (rs.next()) {
                // Column indices follow the SELECT list order, which matches the record's
                // component order.
                rows.add(new RemoteRepoStatsStatusEntity(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getLong(4), rs.getString(5), rs.getInt(6), rs.getLong(7)));
            }
            return rows;
        } catch (SQLException e) {
            throw new StorageException("Could not read remote_repo_stats_status: " + e.getMessage(), e);
        }
    }

    /**
     * Shared by the merge and the delete so both report write failures the same way.
     */
    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write remote_repo_stats_status: " + e.getMessage(), e);
        }
    }
}
