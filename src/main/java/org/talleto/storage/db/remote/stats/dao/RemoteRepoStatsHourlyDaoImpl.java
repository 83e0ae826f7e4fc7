/*
 * Binds the shared hourly and daily statistics SQL to the remote_repo_stats_hourly table, so every
 * merge, delete and range read runs against it.
 */
package org.talleto.storage.db.remote.stats.dao;

import org.springframework.stereotype.Repository;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The remote_repo_stats_hourly table.
 */
@Repository
public class RemoteRepoStatsHourlyDaoImpl extends RemoteRepoStatsTableDao implements RemoteRepoStatsHourlyDao {

    public RemoteRepoStatsHourlyDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper, "remote_repo_stats_hourly");
    }
}
