package org.talleto.storage.db.repo.service;

import java.util.List;
import java.util.Set;

import org.talleto.storage.db.repo.entity.DbRepositoryConfig;

/**
 * The repository configs table. Failures are raised as {@link org.talleto.storage.StorageException}.
 */
public interface RepositoryConfigStorageService {

    /**
     * The keys among the given ones that have a stored configuration.
     */
    Set<String> findKeysFromSet(Set<String> repoKeys);

    /**
     * The keys of all stored configurations.
     */
    Set<String> getAllRepoKeys();

    /**
     * The stored configuration of the key, or null.
     */
    DbRepositoryConfig findByKey(String repoKey);

    /**
     * The stored configurations of the keys that have one.
     */
    List<DbRepositoryConfig> findByKeys(Set<String> repoKeys);

    /**
     * All stored configurations.
     */
    List<DbRepositoryConfig> findAll();

    /**
     * The stored configurations of the details type (lower-case type name, e.g. "federated").
     */
    List<DbRepositoryConfig> findRepositoriesByDetailsType(String detailsType);

    /**
     * Inserts the configurations in one transaction, together with the root folders of the repositories whose
     * keys are given.
     */
    void bulkInsertRepositoryConfigs(Set<DbRepositoryConfig> configs, Set<String> rootFoldersToCreate);

    /**
     * Replaces the stored configurations with the same keys in one transaction, raising their revisions, and
     * creates the root folders of the repositories whose keys are given.
     */
    void bulkUpdateRepositoryConfigs(Set<DbRepositoryConfig> configs, Set<String> rootFoldersToCreate);

    /**
     * Deletes the stored configurations of the keys; returns the rows deleted.
     */
    int deleteByKeys(Set<String> repoKeys);

    /**
     * The number of stored configurations.
     */
    int countAll();

    /**
     * Deletes all stored configurations; returns the rows deleted.
     */
    int deleteAll();
}
