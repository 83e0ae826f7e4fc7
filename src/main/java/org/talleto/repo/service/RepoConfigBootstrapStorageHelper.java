/*
 * Writes a batch of repository configurations to storage. The configs are turned into lists of
 * changes grouped by repo type, and each injected interceptor sees those changes before saving.
 * The selected changes are then stamped with times, mapped to database entities, and passed with
 * optional root folder keys to the storage service. Insert and update both return without effect
 * on null or empty input, or while the context reports a repository import in progress. Reload,
 * count and delete delegate directly to the injected collaborators.
 */
package org.talleto.repo.service;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.util.CollectionUtils;

@Slf4j
public class RepoConfigBootstrapStorageHelper {

    private final RepositoryConfigStorageService storageService;
    private final Set<RepoConfigChangeInterceptor> interceptors;
    /**
     * Supplied by the caller; reloadRepoConfigurations only runs it, so what a reload does is
     * decided wherever this helper is built.
     */
    private final Runnable reloadRepoConfigurationsFunction;
    private final RepoConfigChangesMapFunction repoConfigChangesMapFunction;
    /**
     * Created here rather than injected, and shared by every call on this helper.
     */
    private final RepositoryConfigMapper repositoryConfigMapper = new RepositoryConfigMapperImpl();

    public RepoConfigBootstrapStorageHelper(RepositoryConfigStorageService storageService,
                                            Set<RepoConfigChangeInterceptor> interceptors,
                                            Runnable reloadRepoConfigurationsFunction,
                                            RepoConfigChangesMapFunction repoConfigChangesMapFunction) {
        this.storageService = storageService;
        this.interceptors = interceptors;
        this.reloadRepoConfigurationsFunction = reloadRepoConfigurationsFunction;
        this.repoConfigChangesMapFunction = repoConfigChangesMapFunction;
    }


    /**
     * isUpgrade chooses how changes are built: the upgrade branch builds them itself, and the
     * other branch asks the injected mapping function.
     */
    public void bulkInsertRepositoryConfigs(Set<? extends RepoConfig> repositoryConfigs, boolean isUpgrade) {
        if (CollectionUtils.isNullOrEmpty(repositoryConfigs)) {
            return;
        }

        // prevent creating repos in upgrade/import if there is another import in progress
        if (ContextHelper.get().isReposImportInProgress()) {
            log.info("Cannot insert repository configs, import is still in progress");
            return;
        }

        if (isUpgrade) {
            // upgrade flow reports every repo as an update and stores all of them
            Map<RepoDetailsType, List<RepoConfigChange>> typeToChanges = repositoryConfigs.stream()
                    .map(repo -> new RepoConfigChange(repo.getKey(),
                            RepoConfigChange.ConfigAction.REPO_UPDATE, repo, repo))
                    .collect(Collectors.groupingBy(change -> change.getNewRepoConfig().getRepoType()));

            // A fresh RepoConfigChanges wrapper is built for each interceptor here, while the
            // other paths share one instance among all interceptors.
            interceptors.forEach(listener -> listener.onBeforeSave(new RepoConfigChanges(typeToChanges)));

            // Changes of both actions are gathered into one set, and the whole set goes to the
            // storage insert.
            Set<DbRepositoryConfig> reposToCreate = filterReposFromChanges(typeToChanges,
                    RepoConfigChange.ConfigAction.REPO_CREATE);
            reposToCreate.addAll(filterReposFromChanges(typeToChanges, RepoConfigChange.ConfigAction.REPO_UPDATE));
            // Keys are collected only when the repoRootAtomicCreation flag is on. The upgrade path
            // reads them from the raw configs: a non-remote repo gives its key, and a remote repo
            // that stores artifacts locally gives key plus "-cache", e.g. "npm-remote" gives
            // "npm-remote-cache".
            Set<String> rootFoldersToCreate = ConstantValues.repoRootAtomicCreation.getBoolean() ?
                    RepoConfigRootFolderKeyExtractor.extractRootFolderKeys(repositoryConfigs) : Set.of();

            storageService.bulkInsertRepositoryConfigs(reposToCreate, rootFoldersToCreate);
            return;
        }

        // The mapping function decides which configs count as creates; only REPO_CREATE entries
        // are inserted below, so configs it maps to any other action are not stored by this call.
        Map<RepoDetailsType, List<RepoConfigChange>> typeToChanges = repoConfigChangesMapFunction.apply(repositoryConfigs);
        RepoConfigChanges repoConfigChanges = new RepoConfigChanges(typeToChanges);
        interceptors.forEach(listener -> listener.onBeforeSave(repoConfigChanges));

        Set<DbRepositoryConfig> reposToCreate = filterReposFromChanges(typeToChanges, RepoConfigChange.ConfigAction.REPO_CREATE);
        // Only REPO_CREATE changes contribute keys on this path.
        Set<String> rootFoldersToCreate = ConstantValues.repoRootAtomicCreation.getBoolean() ?
                RepoConfigRootFolderKeyExtractor.extractRootFolderKeysForInsert(repoConfigChanges) : Set.of();

        storageService.bulkInsertRepositoryConfigs(reposToCreate, rootFoldersToCreate);
    }

    public void reloadRepoConfigurations() {
        reloadRepoConfigurationsFunction.run();
    }

    public int countAll() {
        return storageService.countAll();
    }

    public int deleteAll() {
        return storageService.deleteAll();
    }

    public void bulkUpdateRepositoryConfigs(Set<? extends RepoConfig> repositoryConfigs) {
        if (CollectionUtils.isNullOrEmpty(repositoryConfigs)) {
            return;
        }

        // prevent update repos in upgrade/import if there is another import in progress
        if (ContextHelper.get().isReposImportInProgress()) {
            log.info("Cannot insert repository configs, import is still in progress");
            return;
        }

        Map<RepoDetailsType, List<RepoConfigChange>> typeToChangesMap = repoConfigChangesMapFunction.apply(repositoryConfigs);
        RepoConfigChanges repoConfigChanges = new RepoConfigChanges(typeToChangesMap);
        interceptors.forEach(listener -> listener.onBeforeSave(repoConfigChanges));

        // Only REPO_UPDATE entries are written; configs mapped to other actions are left out.
        Set<DbRepositoryConfig> reposToUpdate = filterReposFromChanges(typeToChangesMap, RepoConfigChange.ConfigAction.REPO_UPDATE);
        // Update keys cover only remote repos whose local storage is on now and was off or absent
        // before, as key plus "-cache".
        Set<String> rootFoldersToCreate = ConstantValues.repoRootAtomicCreation.getBoolean() ?
                RepoConfigRootFolderKeyExtractor.extractRootFolderKeysForUpdate(repoConfigChanges) : Set.of();

        storageService.bulkUpdateRepositoryConfigs(reposToUpdate, rootFoldersToCreate);
    }

    @Nonnull
    private Set<DbRepositoryConfig> filterReposFromChanges(Map<RepoDetailsType, List<RepoConfigChange>> typeToChanges, RepoConfigChange.ConfigAction configAction) {
        return typeToChanges.values().stream()
                .flatMap(Collection::stream)
                .filter(change -> configAction == change.getConfigAction())
                .map(change -> {
                    // The clock is read per change, so entries in one batch can differ by
                    // milliseconds, while a create gets equal creation and modification times.
                    long timestamp = System.currentTimeMillis();
                    if (RepoConfigChange.ConfigAction.REPO_CREATE.equals(change.getConfigAction())) {
                        change.getNewRepoConfig().setCreation(timestamp);
                    }
                    change.getNewRepoConfig().setModification(timestamp);

                    return repositoryConfigMapper.repositoryConfigToDbRepositoryConfig(change.getNewRepoConfig());
                })
                .collect(Collectors.toSet());
    }
}
