/*
 * Compares two maps of BasicRepoConfig keyed by repo key, the cached configs and the ones freshly
 * read from the database, and reports which repos need reloading. A key found only in the old map
 * becomes a delete entry, and a key in both maps becomes an update entry when its modification
 * values differ. A key found only in the new map becomes a create entry. The two private helpers
 * fill sets owned by calculateCacheDiff: creates and updates go into one set, deletes into the
 * other. Those sets are wrapped in a RepoConfigPropagationModel, or null is returned when both are
 * empty.
 */
package org.talleto.repo.cache;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.model.BasicRepoConfig;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigReload;

@Slf4j
public class RepoConfigCacheDiffCalculator {

    /**
     * Calculates the difference between cached repo configs and repo configs which were reloaded from database.
     * If any of the repos are different, then it will return the repo keys which were updated (created or deleted).
     * In case of repo updates, modification date will be used instead of comparing the whole repo config.
     * A repo whose modification date in the DB is null is skipped with a warning.
     * Returns null when nothing changed.
     */
    @Nullable
    public static RepoConfigPropagationModel calculateCacheDiff(
            Map<String, BasicRepoConfig> oldBasicRepoConfigs, Map<String, BasicRepoConfig> newBasicRepoConfigs) {

        Set<RepoConfigReload> repoConfigDelete = new HashSet<>();
        Set<RepoConfigReload> repoConfigCreateOrUpdate = new HashSet<>();

        collectRepoConfigUpdateOrDelete(
                oldBasicRepoConfigs, newBasicRepoConfigs, repoConfigDelete, repoConfigCreateOrUpdate);

        // The update/delete pass only visits old keys and the create pass only visits new keys
        // absent from the old map, so no key is recorded twice and the order of these two calls
        // does not change the result.
        collectRepoConfigCreate(oldBasicRepoConfigs, newBasicRepoConfigs, repoConfigCreateOrUpdate);

        if (repoConfigCreateOrUpdate.isEmpty() && repoConfigDelete.isEmpty()) {
            return null;
        }

        return new RepoConfigPropagationModel(repoConfigCreateOrUpdate, repoConfigDelete, false);
    }

    private static void collectRepoConfigCreate(Map<String, BasicRepoConfig> oldDbBasicRepoConfigs,
            Map<String, BasicRepoConfig> newBasicRepoConfigs, Set<RepoConfigReload> repoConfigCreateOrUpdate) {
        // The key set is copied so that removeAll leaves the new map untouched; for example, old
        // {a, b} and new {b, c} leave {c} to create.
        Set<String> newRepoKeys = new HashSet<>(newBasicRepoConfigs.keySet());
        newRepoKeys.removeAll(oldDbBasicRepoConfigs.keySet());
        newRepoKeys
                .forEach(newRepoKey -> {
                    // Type, package type and modification all come from the new map, because the
                    // key has no cached entry.
                    BasicRepoConfig newRepoConfig = newBasicRepoConfigs.get(newRepoKey);
                    repoConfigCreateOrUpdate.add(new RepoConfigReload(
                            newRepoKey,
                            newRepoConfig.getRepoType(),
                            newRepoConfig.getPackageType(),
                            RepoConfigChange.ConfigAction.REPO_CREATE,
                            newRepoConfig.getModification()));
                    log.debug("Repo {} is not cached, but exists in the DB. Cache will be reloaded", newRepoKey);
                });
    }

    private static void collectRepoConfigUpdateOrDelete(Map<String, BasicRepoConfig> oldDbBasicRepoConfigs,
            Map<String, BasicRepoConfig> newBasicRepoConfigs, Set<RepoConfigReload> repoConfigDelete,
            Set<RepoConfigReload> repoConfigCreateOrUpdate) {
        oldDbBasicRepoConfigs.forEach((key, basicRepoConfig) -> {
            // This is the same value as basicRepoConfig, looked up again from the old map.
            BasicRepoConfig oldBasicRepoConfig = oldDbBasicRepoConfigs.get(key);
            if (newBasicRepoConfigs.containsKey(key)) {
                Long dbModificationDate = newBasicRepoConfigs.get(key).getModification();
                // A null database modification skips the key entirely. Since the key exists in the
                // new map it is not treated as a delete either, so the cached entry stays as it
                // is.
                if (dbModificationDate == null) {
                    log.warn("Modification date for repo {} should not be null", key);
                    return;
                }

                // Only the modification values are compared. For example, cached 100 and database
                // 120 produce an update carrying 120, while repo type and package type are taken
                // from the cached config.
                if (dbModificationDate.longValue() != basicRepoConfig.getModification()) {
                    repoConfigCreateOrUpdate.add(new RepoConfigReload(
                            key,
                            oldBasicRepoConfig.getRepoType(),
                            oldBasicRepoConfig.getPackageType(),
                            RepoConfigChange.ConfigAction.REPO_UPDATE,
                            dbModificationDate));
                    log.debug("Modification date for repo {} is changed. Cache will be reloaded", key);
                }
            } else {
                // A delete carries the cached modification value, because the database has no row
                // for this key.
                repoConfigDelete.add(new RepoConfigReload(
                        key,
                        oldBasicRepoConfig.getRepoType(),
                        oldBasicRepoConfig.getPackageType(),
                        RepoConfigChange.ConfigAction.REPO_DELETE,
                        basicRepoConfig.getModification()));
                log.debug("Repo {} does not exist in DB but still exists in cache. Cache will be reloaded", key);
            }
        });
    }
}
