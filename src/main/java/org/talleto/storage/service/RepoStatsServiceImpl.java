/*
 * Buffers the last download and last upload times of each repository in memory and writes them to
 * the database when flushed. update records a hit on the resolved repository key, and also on the
 * requested key when that key differs and names a virtual repository; updateRepo normalises the
 * key with RepoPathUtils.removeDashCache and merges the hit into a concurrent buffer. flush drains
 * the buffer through RepoStatsDao and puts back entries whose write failed, unless their
 * repository no longer exists. Repository delete events clear those keys from the stats cache and
 * the buffer, and getByKeys reads from the cache service rather than the buffer.
 */
package org.talleto.storage.service;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.repo.RepoConfigChangeReload;
import org.talleto.repo.RepoConfigChangesReload;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoStatDto;
import org.talleto.repo.RepoStatDto.RepoStatUpdateType;
import org.talleto.repo.cache.RepoStatsCacheService;
import org.talleto.storage.db.fs.dao.RepoStatsDao;
import org.talleto.storage.fs.service.RepoStatsService;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.util.RepoPathUtils;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.toSet;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_DELETE;
import static org.talleto.repo.RepoStatDto.RepoStatUpdateType.DOWNLOAD;

@Slf4j
@Service
@RequiredArgsConstructor
@Setter
public class RepoStatsServiceImpl implements RepoStatsService, RepoConfigChangeListener {

    private final RepoStatsDao repoStatsDao;
    private final RepoStatsCacheService repoStatsCacheService;
    private final RepositoryService repositoryService;

    /**
     * Keyed by the normalised repository key; being a ConcurrentHashMap, compute, remove and merge
     * on one key run atomically, so updates and flush can run at the same time.
     */
    @VisibleForTesting
    final Map<String, RepoStatDto> repoStatsBuffer = new ConcurrentHashMap<>();
    /**
     * Non-final, so Lombok generates a setter that can swap in a fixed clock.
     */
    private LongSupplier currentTimeSupplier = System::currentTimeMillis;

    @Override
    public void update(String repoKey, RepoStatUpdateType type, String originalRepoKey) {
        // A request made through a virtual key and resolved to another repository stamps both keys
        // with the same hit.
        boolean isVirtual = isVirtualRepo(repoKey, originalRepoKey);
        if (isVirtual) {
            updateRepo(originalRepoKey, type);
        }
        updateRepo(repoKey, type);
    }

    public void updateRepo(String repoKey, RepoStatUpdateType type) {
        // Read once before compute, so the retry-free lambda always writes this single value.
        long currentTime = currentTimeSupplier.getAsLong();
        String withoutDashCacheRepoKey = RepoPathUtils.removeDashCache(repoKey);
        // Atomic per key: a new entry carries only the matching timestamp, an existing one is
        // updated in place; every type other than DOWNLOAD counts as an upload.
        repoStatsBuffer.compute(withoutDashCacheRepoKey, (key, existing) -> {
            if (existing == null) {
                if (type == DOWNLOAD) {
                    return RepoStatDto.builder()
                            .repoKey(withoutDashCacheRepoKey)
                            .lastDownloaded(currentTime)
                            .build();
                } else {
                    return RepoStatDto.builder()
                            .repoKey(withoutDashCacheRepoKey)
                            .lastUploaded(currentTime)
                            .build();
                }
            }

            if (type == DOWNLOAD) {
                existing.setLastDownloaded(currentTime);
            } else {
                existing.setLastUploaded(currentTime);
            }

            return existing;
        });
    }

    public List<RepoStatDto> getByKeys(Set<String> repoKeys) {
        return repoStatsCacheService.getByKeys(repoKeys);
    }

    @Override
    public void flush() {
        // Snapshot of the keys; keys added while flushing are not in it and wait for the next
        // flush.
        List<String> keysToFlush = new ArrayList<>(repoStatsBuffer.keySet());

        for (String key : keysToFlush) {
            // Removing before the write means hits arriving during the upsert start a new entry
            // instead of changing the one being written.
            RepoStatDto stat = repoStatsBuffer.remove(key);
            if (stat != null) {
                try {
                    repoStatsDao.upsert(key, stat);
                } catch (SQLException sqe) {
                    // the repo might have been deleted between calling update() and flush()
                    if (!repositoryService.existsByRepoKey(key)) {
                        // The stat is dropped, not retried, since its repository is gone.
                        log.warn("Failed to upsert repo stats for key '{}'. Repository no longer exists", key);
                    } else {
                        // keep it in the buffer to retry upserting
                        repoStatsBuffer.merge(key, stat, (fresh, failed) -> {
                            fresh.setLastDownloaded(Math.max(fresh.getLastDownloaded(), failed.getLastDownloaded()));
                            fresh.setLastUploaded(Math.max(fresh.getLastUploaded(), failed.getLastUploaded()));
                            return fresh;
                        });
                        log.warn("Failed to upsert repo stats for key {}", key, sqe);
                    }
                }
            }
        }
    }

    @Override
    public void onRepoConfigReload(Map<RepoDetailsType, List<RepoConfigReload>> repoConfigReload) {
        // The lambda acts as the filter the overload calls with REPO_DELETE, returning matching
        // reloads across every repository type.
        onRepoConfigReload(actions -> repoConfigReload.values().stream().flatMap(List::stream)
                .filter(reload -> List.of(actions).contains(reload.getConfigAction())).toList());
    }

    public void onRepoConfigReload(RepoConfigChangesReload repoConfigChangesReload) {
        // Collecting to a set removes duplicate keys.
        Set<String> deletedRepoKeys = repoConfigChangesReload.filterBy(REPO_DELETE)
                .stream()
                .map(RepoConfigChangeReload::getRepoKey)
                .collect(toSet());
        log.debug("Clearing {} deleted repo keys from repo stats cache: {}", deletedRepoKeys.size(), String.join(",", deletedRepoKeys));
        repoStatsCacheService.deleteByKeys(deletedRepoKeys);
        // Buffered stats are dropped as well, so a later flush does not upsert rows for deleted
        // repositories.
        deletedRepoKeys.forEach(repoStatsBuffer::remove);
    }

    /**
     * Check if the repoKey is virtual repo, in case of having virtual repo
     * We check the original repo key and if it is virtual, so we write the
     * virtual repo key in the stats buffer
     */
    @VisibleForTesting
    boolean isVirtualRepo(String resolvedRepoKey, String originalRepoKey) {
        // Only a non-null requested key that differs from the resolved one is checked against the
        // repository service; otherwise the answer is false without a lookup.
        if (originalRepoKey != null && !originalRepoKey.equals(resolvedRepoKey)) {
            return repositoryService.existsByType(RepoDetailsType.VIRTUAL, originalRepoKey);
        }
        return false;
    }
}
