/*
 * Points the shared statistics table logic of RemoteRepoStatsTableDao at the
 * remote_repo_stats_daily table; this class adds no queries of its own.
 */
package org.talleto.storage.db.remote.stats.dao;

import org.springframework.stereotype.Repository;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The remote_repo_stats_daily table.
 */
@Repository
public class RemoteRepoStatsDailyDaoImpl extends RemoteRepoStatsTableDao implements RemoteRepoStatsDailyDao {

    public RemoteRepoStatsDailyDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper, "remote_repo_stats_daily");
    }
}
