package org.talleto.repo.propagation;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.talleto.model.BasicRepoConfig;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.repo.RepoConfigReload;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.util.CollectionUtils;

/**
 * Filter the RepoConfigPropagationModel based on the local instance cache.
 */
@NotThreadSafe
@Slf4j
public class RepoConfigPropagationModelFilter {

    private final RepositoryConfigStorageService storageService;
    private final Map<String, BasicRepoConfig> allCachedBasicRepoConfigs;
    private final int keysSizeToUseAllInstanceOfSync;
    /**
     * Stays null until one lookup needs more keys than the threshold. Once loaded, every later
     * lookup on this instance reads this snapshot and never queries the DB again.
     */
    private Set<String> allRepoKeysFromDb;

    public RepoConfigPropagationModelFilter(Map<String, BasicRepoConfig> allCachedBasicRepoConfigs,
                                            RepositoryConfigStorageService storageService,
                                            int keysSizeToUseAllInstanceOfSync) {
        this.allCachedBasicRepoConfigs = allCachedBasicRepoConfigs;
        this.storageService = storageService;
        this.keysSizeToUseAllInstanceOfSync = keysSizeToUseAllInstanceOfSync;
    }

    /**
     * Filter the given RepoConfigPropagationModel (create/update repos and delete repos) by the state of the cache.
     * For performance will use all the instance repo keys instead of request db for specific keys if required.
     * @param model - RepoConfigPropagationModel to mutate
     */
    public void filter(@Nonnull RepoConfigPropagationModel model) {
        // Create/update runs first, so the delete pass can reuse the full key set that pass may
        // have loaded.
        Set<RepoConfigReload> reposToCreate = handleReposCreateUpdate(model.getRepoConfigCreateOrUpdate());
        Set<RepoConfigReload> reposDelete = handleReposDelete(model.getRepoConfigDelete());

        // The model is changed in place. A null or fully filtered input becomes an immutable empty
        // set.
        model.setRepoConfigCreateOrUpdate(reposToCreate);
        model.setRepoConfigDelete(reposDelete);
    }

    private Set<RepoConfigReload> handleReposCreateUpdate(Set<RepoConfigReload> repoCreateUpdate) {
        if (CollectionUtils.isNullOrEmpty(repoCreateUpdate)) {
            log.trace("There is no create/update repos propagation");
            return Set.of();
        }
        // Filter by the repo modification
        if (MapUtils.isNotEmpty(allCachedBasicRepoConfigs)) {
            // A repo passes when it is missing from the cache or its modification value differs
            // from the cached one. With an empty cache this step is skipped and every repo goes to
            // the DB check.
            repoCreateUpdate = repoCreateUpdate.stream().filter(this::isRepoCreatedOrUpdated).collect(Collectors.toSet());
            if (repoCreateUpdate.isEmpty()) {
                log.debug("All created/updated repos exist in repo cache, nothing to reload");
                return Set.of();
            }
        }
        // Ensure all the created/updated repos exist in DB
        Set<String> repoKeys = repoCreateUpdate.stream().map(RepoConfigReload::getRepoKey).collect(Collectors.toSet());
        Set<String> actualRepoKeys = getRepoKeysFromDb(repoKeys);
        if (log.isTraceEnabled())
            log.trace("Propagated repo keys to create/update: {}", actualRepoKeys.stream().collect(Collectors.joining(",")));
        // Only repos whose key still exists in the DB are reloaded.
        return repoCreateUpdate.stream().filter(ru -> actualRepoKeys.contains(ru.getRepoKey())).collect(Collectors.toSet());
    }

    private Set<RepoConfigReload> handleReposDelete(Set<RepoConfigReload> reposToDelete) {
        if (CollectionUtils.isNullOrEmpty(reposToDelete)) {
            log.trace("There is no delete repos propagation");
            return Set.of();
        }
        // Ensure all the deleted repos exist in cache. Otherwise, there is nothing to remove.
        if (MapUtils.isNotEmpty(allCachedBasicRepoConfigs)) {
            // With an empty cache this step is skipped and every delete goes to the DB check.
            reposToDelete = reposToDelete.stream()
                    .filter(repoReload -> allCachedBasicRepoConfigs.containsKey(repoReload.getRepoKey()))
                    .collect(Collectors.toSet());
            if (reposToDelete.isEmpty()) {
                log.debug("Propagated deleted repo keys do not exist in repo cache, nothing to reload");
                return Set.of();
            }
        }
        // Ensure all the deleted repos are really deleted in DB
        Set<String> repoKeys = reposToDelete.stream().map(RepoConfigReload::getRepoKey).collect(Collectors.toSet());
        Set<String> actualRepoKeys = getRepoKeysFromDb(repoKeys);
        // Keys still found in the DB are dropped, so only truly removed repos stay. For example,
        // deletes {a, b} with the DB holding {b} leave only a.
        repoKeys.removeAll(actualRepoKeys);

        if (log.isTraceEnabled())
            log.trace("Propagated repo keys to delete: {}", repoKeys.stream().collect(Collectors.joining(",")));

        return reposToDelete.stream().filter(rd -> repoKeys.contains(rd.getRepoKey())).collect(Collectors.toSet());
    }

    /**
     * Up to the threshold, only the given keys are queried. Above it, all keys are loaded once.
     * For example, with threshold 50, 10 keys use findKeysFromSet, while 60 keys load every key
     * and filter locally.
     */
    private Set<String> getRepoKeysFromDb(Set<String> repoKeys) {
        if (allRepoKeysFromDb != null) {
            return repoKeys.stream().filter(allRepoKeysFromDb::contains).collect(Collectors.toSet());
        } else if (repoKeys.size() <= keysSizeToUseAllInstanceOfSync) {
            /*
                Using findKeysFromSet with the set of keys ensures we won't get all the instance key set from DB,
                which can have many repos.
            */
            return storageService.findKeysFromSet(repoKeys);
        }
        // Lazy load the set, on a case where all the instance repo keys requires to use anyway.
        // The next call to this method will benefit from it by doing local comparison again this set
        allRepoKeysFromDb = storageService.getAllRepoKeys();
        return repoKeys.stream().filter(allRepoKeysFromDb::contains).collect(Collectors.toSet());
    }

    // Assume repos that does not exist in cache must pass the filter
    private boolean isRepoCreatedOrUpdated(RepoConfigReload repoReload) {
        // Any differing value counts as modified, whether it is newer or older.
        boolean modified = true; // new repo
        if (allCachedBasicRepoConfigs.containsKey(repoReload.getRepoKey())) {
            long modificationDate = allCachedBasicRepoConfigs.get(repoReload.getRepoKey()).getModification();
            modified = repoReload.getModification() != modificationDate;
        }
        log.trace("Process repo create/update action for repo key {}. Is modified: {}", repoReload.getRepoKey(), modified);
        return modified;
    }
}
