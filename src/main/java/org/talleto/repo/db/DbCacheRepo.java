package org.talleto.repo.db;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;

/**
 * The cache of a remote repository, kept in the database and the binary store.
 */
public abstract class DbCacheRepo extends DbLocalRepo<LocalCacheRepoDescriptor, LocalCacheRepoConfig>
        implements LocalCacheRepo {

    /**
     * @return the remote repository this cache belongs to
     */
    public abstract RemoteRepo<?, ?> getRemoteRepo();
}
