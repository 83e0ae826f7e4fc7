package org.talleto.repo.service;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.interceptor.RepoConfigChanges;

/**
 * Computes the storage root folder keys to create along with repo configs. A non-remote repo
 * yields its own key. A caching remote repo yields key plus "-cache", e.g. "npm-remote" gives
 * "npm-remote-cache". A non-caching remote repo yields nothing.
 */
@UtilityClass
public class RepoConfigRootFolderKeyExtractor {

    /**
     * Extracts root folder keys from repository configs during UPGRADE flow.
     * Uses supplied repo configs without comparison with existing configs.
     *
     * @param repositoryConfigs The repository configs
     * @return Set of root folder keys
     */
    public static Set<String> extractRootFolderKeys(Set<? extends RepoConfig> repositoryConfigs) {
        Set<String> rootFolderKeys = new HashSet<>();
        for (RepoConfig repoConfig : repositoryConfigs) {
            addRootFolderKey(repoConfig, rootFolderKeys);
        }
        return rootFolderKeys;
    }

    /**
     * Extracts root folder keys from repository configs during INSERT flow.
     * Only extracts keys for repositories with REPO_CREATE action.
     *
     * @param changes The repository configuration changes with their actions
     * @return Set of root folder keys for root folder creation
     */
    public static Set<String> extractRootFolderKeysForInsert(RepoConfigChanges changes) {
        Set<String> rootFolderKeys = new HashSet<>();

        // Add keys for REPO_CREATE actions
        changes.filterBy(REPO_CREATE).stream()
                .map(RepoConfigChange::getNewRepoConfig)
                .filter(Objects::nonNull)
                .forEach(repoConfig -> addRootFolderKey(repoConfig, rootFolderKeys));

        return rootFolderKeys;
    }

    /**
     * Extracts root folder keys from repository configs during UPDATE flow.
     * Only extracts keys for repositories where caching was newly enabled.
     *
     * @param changes The repository configuration changes with their actions
     * @return Set of root folder keys for newly enabled caching scenarios
     */
    public static Set<String> extractRootFolderKeysForUpdate(RepoConfigChanges changes) {
        Set<String> rootFolderKeys = new HashSet<>();

        // Handle REPO_UPDATE actions - only extract keys for newly enabled caching
        changes.filterBy(REPO_UPDATE).stream()
                .filter(change -> change.getNewRepoConfig() instanceof RemoteRepoConfig)
                .forEach(change -> {
                    RemoteRepoConfig newConfig = (RemoteRepoConfig) change.getNewRepoConfig();
                    RemoteRepoConfig oldConfig = (RemoteRepoConfig) change.getOldRepoConfig();

                    // A missing old config counts as caching newly enabled; caching that stays on
                    // adds nothing.
                    boolean cachingJustEnabled = newConfig.getRepoTypeConfig().isStoreArtifactsLocally()
                            && (oldConfig == null || !oldConfig.getRepoTypeConfig().isStoreArtifactsLocally());

                    if (cachingJustEnabled) {
                        rootFolderKeys.add(newConfig.getKey() + "-cache");
                    }
                });

        return rootFolderKeys;
    }

    /**
     * Helper method to extract root folder key(s) from a repo config.
     * Handles standard repos and remote repos with caching.
     *
     * @param repoConfig     The repository config
     * @param rootFolderKeys Set to add keys to
     */
    private static void addRootFolderKey(RepoConfig repoConfig, Set<String> rootFolderKeys) {
        // Add key for non-remote repositories
        if (!(repoConfig instanceof RemoteRepoConfig)) {
            rootFolderKeys.add(repoConfig.getKey());
        }

        // Add cache key for remote repositories with caching enabled
        if (repoConfig instanceof RemoteRepoConfig
                && ((RemoteRepoConfig) repoConfig).getRepoTypeConfig().isStoreArtifactsLocally()) {
            rootFolderKeys.add(repoConfig.getKey() + "-cache");
        }
    }
}
