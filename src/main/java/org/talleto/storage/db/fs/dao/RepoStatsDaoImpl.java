package org.talleto.storage.db.fs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Repository;
import org.talleto.repo.RepoStatDto;
import org.talleto.repo.cache.RepoStatsCacheService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The repo_stats table over JDBC: a row per repository (its key refers to the repository configs table, so
 * a repository that is gone cannot get one). A stored row drops out of the repo stats cache.
 */
@Repository
@RequiredArgsConstructor
public class RepoStatsDaoImpl implements RepoStatsDao {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final ObjectProvider<RepoStatsCacheService> repoStatsCache;

    @Override
    public void upsert(String repoKey, RepoStatDto stat) throws SQLException {
        jdbcHelper.executeUpdate("INSERT INTO repo_stats (repo_key, last_downloaded, last_uploaded) VALUES (?, ?, ?) "
                + "ON CONFLICT (repo_key) DO UPDATE SET last_downloaded = GREATEST(repo_stats.last_downloaded, "
                + "EXCLUDED.last_downloaded), last_uploaded = GREATEST(repo_stats.last_uploaded, EXCLUDED.last_uploaded)",
                repoKey, stat.getLastDownloaded(), stat.getLastUploaded());
        repoStatsCache.ifAvailable(cache -> cache.deleteByKeys(Set.of(repoKey)));
    }

    /**
     * The stored statistics of the repositories that have a row.
     */
    public List<RepoStatDto> findByKeys(Set<String> repoKeys) throws SQLException {
        List<RepoStatDto> stats = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT repo_key, last_downloaded, last_uploaded "
                + "FROM repo_stats WHERE repo_key = ANY (?)", (Object) repoKeys.toArray(new String[0]))) {
            while (rs.next()) {
                stats.add(new RepoStatDto(rs.getString(1), rs.getLong(2), rs.getLong(3)));
            }
        }
        return stats;
    }
}
