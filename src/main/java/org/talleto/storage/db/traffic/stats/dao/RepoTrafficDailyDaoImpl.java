/*
 * Points the shared traffic statistics upsert and pruning at the repo_traffic_stats_daily table;
 * all statement logic lives in RepoTrafficStatsDaoBase.
 */
package org.talleto.storage.db.traffic.stats.dao;

import org.springframework.stereotype.Repository;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The repo_traffic_stats_daily table over JDBC.
 */
@Repository
public class RepoTrafficDailyDaoImpl extends RepoTrafficStatsDaoBase implements RepoTrafficDailyDao {

    public RepoTrafficDailyDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper, "repo_traffic_stats_daily");
    }
}
