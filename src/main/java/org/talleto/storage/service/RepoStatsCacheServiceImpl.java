/*
 * Serves repository statistics by key through a Caffeine cache that drops entries a minute after
 * they are written and holds at most 100,000 keys. On a miss, all missing keys are loaded in one
 * DAO query. deleteByKeys only removes cache entries and never touches the table.
 */
package org.talleto.storage.service;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import org.springframework.stereotype.Service;
import org.talleto.repo.RepoStatDto;
import org.talleto.repo.cache.RepoStatsCacheService;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.fs.dao.RepoStatsDaoImpl;

/**
 * The repositories' last download and upload times, read from the repo_stats table and kept for a minute
 * (also the absence of a row); a repository's entry is dropped when its row is written or it is deleted.
 */
@Service
public class RepoStatsCacheServiceImpl implements RepoStatsCacheService {

    private final RepoStatsDaoImpl repoStatsDao;
    /**
     * Values are Optionals so that a repository without a row can be cached as empty; a null value
     * could not be stored.
     */
    private final Cache<String, Optional<RepoStatDto>> cache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES).maximumSize(100_000).build();

    public RepoStatsCacheServiceImpl(RepoStatsDaoImpl repoStatsDao) {
        this.repoStatsDao = repoStatsDao;
    }

    @Override
    public List<RepoStatDto> getByKeys(Set<String> repoKeys) {
        Map<String, Optional<RepoStatDto>> stats = cache.getAll(repoKeys, missing -> {
            Map<String, Optional<RepoStatDto>> loaded = new HashMap<>();
            // Each missing key is first set to empty, so a key the query does not return is still
            // cached. Rows that are found then overwrite their entries.
            missing.forEach(key -> loaded.put(key, Optional.empty()));
            try {
                repoStatsDao.findByKeys(new HashSet<>(missing)).forEach(stat -> loaded.put(stat.getRepoKey(), Optional.of(stat)));
            } catch (SQLException e) {
                // The unchecked StorageException propagates out of getByKeys.
                throw new StorageException("Could not read the repository statistics: " + e.getMessage(), e);
            }
            return loaded;
        });
        // Empty entries are left out, so the list can be shorter than the key set. Each returned
        // DTO is a new object, not the cached one.
        return stats.values().stream().flatMap(Optional::stream)
                .map(stat -> new RepoStatDto(stat.getRepoKey(), stat.getLastDownloaded(), stat.getLastUploaded())).toList();
    }

    @Override
    public void deleteByKeys(Set<String> repoKeys) {
        cache.invalidateAll(repoKeys);
    }
}
