/*
 * Points the shared traffic statistics upsert and pruning at the repo_traffic_stats_hourly table;
 * all statement logic lives in RepoTrafficStatsDaoBase.
 */
package org.talleto.storage.db.traffic.stats.dao;

import org.springframework.stereotype.Repository;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The repo_traffic_stats_hourly table over JDBC.
 */
@Repository
public class RepoTrafficHourlyDaoImpl extends RepoTrafficStatsDaoBase implements RepoTrafficHourlyDao {

    public RepoTrafficHourlyDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper, "repo_traffic_stats_hourly");
    }
}
