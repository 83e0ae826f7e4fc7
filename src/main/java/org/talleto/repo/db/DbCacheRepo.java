package org.talleto.repo.db;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.storage.fs.service.VfsService;

/**
 * The cache of a remote repository, kept in the database and the binary store.
 */
public class DbCacheRepo extends DbLocalRepo<LocalCacheRepoDescriptor, LocalCacheRepoConfig>
        implements LocalCacheRepo {

    private final RemoteRepo<?, ?> remoteRepo;

    public DbCacheRepo(LocalCacheRepoDescriptor descriptor, LocalCacheRepoConfig repoConfig, VfsService vfsService,
            RemoteRepo<?, ?> remoteRepo) {
        super(descriptor, repoConfig, vfsService);
        this.remoteRepo = remoteRepo;
    }

    /**
     * @return the remote repository this cache belongs to
     */
    public RemoteRepo<?, ?> getRemoteRepo() {
        return remoteRepo;
    }

    @Override
    public boolean isCache() {
        return true;
    }
}
