package org.talleto.storage.db.traffic.stats.dao;

/**
 * The hourly repository traffic statistics table: one bucket per UTC hour.
 */
public interface RepoTrafficHourlyDao extends AbstractRepoTrafficStatsDao {
}
