package org.talleto.storage.db.repo.service.mapper;

import org.talleto.model.RepoConfig;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;

/**
 * Converts between repository configurations and rows of the repository configs table.
 */
public interface RepositoryConfigMapper {

    /**
     * The row of the configuration: its key, details type, package type and times, with the configuration as
     * JSON. The revision is left 0 for the store to set.
     */
    DbRepositoryConfig repositoryConfigToDbRepositoryConfig(RepoConfig repoConfig);

    /**
     * The configuration held in the row's info blob, of the row's details type; null when the row cannot be
     * read.
     */
    RepoConfig dbInfoBlobToRepositoryConfig(DbRepositoryConfig dbRepositoryConfig);
}
