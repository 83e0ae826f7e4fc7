package org.talleto.repo.cache;

import java.util.List;
import java.util.Set;

import org.talleto.repo.RepoStatDto;

/**
 * Cache of the per-repository statistics (download counts and times) in front of their table.
 */
public interface RepoStatsCacheService {

    /**
     * @return the statistics of the given repositories that exist
     */
    List<RepoStatDto> getByKeys(Set<String> repoKeys);

    /**
     * Drops the statistics of the given repositories from the cache.
     */
    void deleteByKeys(Set<String> repoKeys);
}
