/*
 * Holds the SQL shared by the hourly and daily statistics tables. A subclass only supplies the
 * table name, which is concatenated into every statement. Merges upsert per repository, package
 * type, method and bucket. Range reads return rows ordered by key and time. SQL failures surface
 * as StorageException naming the table.
 */
package org.talleto.storage.db.remote.stats.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The SQL of the hourly and daily remote repository statistics tables, which have the same columns. A merge
 * adds the counters, keeps the longer response time, weights the time to first byte by the request counts
 * and works the transfer rate out again from the summed sizes and times.
 */
abstract class RemoteRepoStatsTableDao {

    /**
     * One column order serves the INSERT placeholders, the SELECT list and the 1 to 14 getter
     * indices when reading, so all three change together.
     */
    private static final String COLUMNS = "repository_key, repo_package_type, http_method, update_time, "
            + "total_request_count, total_response_time_ms, max_response_time_ms, ttfb_avg, total_response_size, "
            + "status_2xx_count, status_3xx_count, status_4xx_count, status_5xx_count, transfer_rate";

    private final ArtifactoryJdbcHelper jdbcHelper;
    /**
     * Concatenated into the SQL rather than bound, since table names cannot be parameters.
     */
    private final String table;

    RemoteRepoStatsTableDao(ArtifactoryJdbcHelper jdbcHelper, String table) {
        this.jdbcHelper = jdbcHelper;
        this.table = table;
    }

    public void additiveMerge(RemoteRepoStatsEntity e) {
        // In a PostgreSQL SET every t. reference sees the old row, so the ttfb weighting uses the
        // old count even though the count is reassigned after it. Example: stored ttfb 100 over 10
        // requests merged with 200 over 30 gives (1000 + 6000) / 40 = 175. GREATEST(..., 1) keeps
        // divisors above zero when both counts or times are 0. The rate is recomputed from the
        // sums: 3000 + 1000 bytes over 1500 + 500 ms gives 4000 * 1000 / 2000 = 2000 bytes per
        // second. A fresh insert keeps the caller's own rate.
        String sql = "INSERT INTO " + table + " AS t (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                + "ON CONFLICT (repository_key, repo_package_type, http_method, update_time) DO UPDATE SET "
                + "ttfb_avg = (t.ttfb_avg * t.total_request_count + EXCLUDED.ttfb_avg * EXCLUDED.total_request_count) "
                + "/ GREATEST(t.total_request_count + EXCLUDED.total_request_count, 1), "
                + "total_request_count = t.total_request_count + EXCLUDED.total_request_count, "
                + "total_response_time_ms = t.total_response_time_ms + EXCLUDED.total_response_time_ms, "
                + "max_response_time_ms = GREATEST(t.max_response_time_ms, EXCLUDED.max_response_time_ms), "
                + "total_response_size = t.total_response_size + EXCLUDED.total_response_size, "
                + "status_2xx_count = t.status_2xx_count + EXCLUDED.status_2xx_count, "
                + "status_3xx_count = t.status_3xx_count + EXCLUDED.status_3xx_count, "
                + "status_4xx_count = t.status_4xx_count + EXCLUDED.status_4xx_count, "
                + "status_5xx_count = t.status_5xx_count + EXCLUDED.status_5xx_count, "
                + "transfer_rate = (t.total_response_size + EXCLUDED.total_response_size) * 1000 "
                + "/ GREATEST(t.total_response_time_ms + EXCLUDED.total_response_time_ms, 1)";
        // Arguments follow the COLUMNS order.
        update(sql, e.repositoryKey(), e.repoPackageType(), e.httpMethod(), e.updateTime(), e.totalRequestCount(),
                e.totalResponseTimeMs(), e.maxResponseTimeMs(), e.ttfbAvg(), e.totalResponseSize(), e.status2xxCount(),
                e.status3xxCount(), e.status4xxCount(), e.status5xxCount(), e.transferRate());
    }

    public int deleteByThresholdTime(long thresholdTime) {
        // Rows whose bucket starts exactly at the threshold survive.
        return update("DELETE FROM " + table + " WHERE update_time < ?", thresholdTime);
    }

    public List<RemoteRepoStatsEntity> getByTimeRange(long startTime, long endTime, List<String> repoKeys,
            List<String> packageTypes) {
        // Each array is bound twice: an empty one disables its filter through cardinality, and a
        // non-empty one limits rows through ANY.
        String[] keys = repoKeys.toArray(String[]::new);
        String[] types = packageTypes.toArray(String[]::new);
        List<RemoteRepoStatsEntity> rows = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT " + COLUMNS + " FROM " + table
                        + " WHERE update_time BETWEEN ? AND ? AND (cardinality(?::text[]) = 0 OR repository_key = ANY(?::text[]))"
                        + " AND (cardinality(?::text[]) = 0 OR repo_package_type = ANY(?::text[]))"
                        + " ORDER BY repository_key, update_time",
                startTime, endTime, keys, keys, types, types)) {
            while (rs.next()) {
                // Indices follow COLUMNS, and the record takes its components in the same order.
                rows.add(new RemoteRepoStatsEntity(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4),
                        rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10),
                        rs.getLong(11), rs.getLong(12), rs.getLong(13), rs.getLong(14)));
            }
            return rows;
        } catch (SQLException e) {
            throw new StorageException("Could not read " + table + ": " + e.getMessage(), e);
        }
    }

    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write " + table + ": " + e.getMessage(), e);
        }
    }
}
