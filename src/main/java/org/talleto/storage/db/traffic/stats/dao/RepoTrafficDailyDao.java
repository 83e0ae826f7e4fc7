package org.talleto.storage.db.traffic.stats.dao;

/**
 * The daily repository traffic statistics table: one bucket per UTC day.
 */
public interface RepoTrafficDailyDao extends AbstractRepoTrafficStatsDao {
}
