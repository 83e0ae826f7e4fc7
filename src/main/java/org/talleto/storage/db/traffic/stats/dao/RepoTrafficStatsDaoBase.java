/*
 * Runs the traffic merge and pruning statements against the table named by the subclass
 * constructor. The name is put into the SQL text because identifiers cannot be bound as
 * parameters. The only values passed are the literal names in the hourly and daily subclasses.
 * Exceptions reach the caller as SQLException.
 */
package org.talleto.storage.db.traffic.stats.dao;

import java.sql.SQLException;

import org.talleto.storage.db.traffic.stats.entity.RepoTrafficStatsEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * A repository traffic statistics table over JDBC; the hourly and daily tables have the same columns.
 */
abstract class RepoTrafficStatsDaoBase implements AbstractRepoTrafficStatsDao {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final String table;

    RepoTrafficStatsDaoBase(ArtifactoryJdbcHelper jdbcHelper, String table) {
        this.jdbcHelper = jdbcHelper;
        this.table = table;
    }

    @Override
    public void additiveMerge(RepoTrafficStatsEntity e) throws SQLException {
        // The conflict key is six columns, and the counts add up. For example, a row with 3
        // requests and 100 bytes merged with an entity of 2 requests and 50 bytes becomes 5 and
        // 150. COALESCE keeps a non-null stored type and fills a null one from the entity.
        jdbcHelper.executeUpdate("INSERT INTO " + table + " AS t (update_time, action, actor, redirect_target, "
                        + "origin_repo_key, origin_repo_type, origin_package_type, repo_key, repo_type, package_type, "
                        + "request_count, total_transferred_size) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT (update_time, action, actor, redirect_target, origin_repo_key, repo_key) DO UPDATE SET "
                        + "request_count = t.request_count + EXCLUDED.request_count, "
                        + "total_transferred_size = t.total_transferred_size + EXCLUDED.total_transferred_size, "
                        + "origin_repo_type = COALESCE(t.origin_repo_type, EXCLUDED.origin_repo_type), "
                        + "origin_package_type = COALESCE(t.origin_package_type, EXCLUDED.origin_package_type), "
                        + "repo_type = COALESCE(t.repo_type, EXCLUDED.repo_type), "
                        + "package_type = COALESCE(t.package_type, EXCLUDED.package_type)",
                e.updateTime(), e.action(), e.actor(), e.redirectTarget(), e.originRepoKey(), e.originRepoType(),
                e.originPackageType(), e.repoKey(), e.repoType(), e.packageType(), e.requestCount(),
                e.totalTransferredSize());
    }

    @Override
    public int deleteByThresholdTime(long thresholdTime) throws SQLException {
        // The comparison is strict: a bucket that starts exactly at thresholdTime is kept.
        return jdbcHelper.executeUpdate("DELETE FROM " + table + " WHERE update_time < ?", thresholdTime);
    }
}
