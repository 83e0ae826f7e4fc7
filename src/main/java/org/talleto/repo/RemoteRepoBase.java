package org.talleto.repo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.BlackedOutException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.checksum.policy.ChecksumPolicy;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.storage.fs.service.VfsService;

/**
 * Common part of remote repositories: identity and state from the repository config, the cache
 * repository, and the in-memory record of paths that the upstream did not have.
 */
public abstract class RemoteRepoBase<T extends RemoteRepoDescriptor, C extends RemoteRepoConfig> implements RemoteRepo<T, C> {

    /**
     * Remote repositories never verify client checksums: clients do not deploy to them.
     */
    private static final ChecksumPolicy REMOTE_CHECKSUM_POLICY = () -> false;

    private final T descriptor;
    private final C repoConfig;
    private final InternalRepositoryService repositoryService;

    /**
     * Paths (relative to the repository) that the upstream did not have, with the time they were
     * missed. Taken over from the repository instance this one replaces.
     */
    private final Map<String, Long> missedRetrievals;

    /**
     * The cache repository; set by the repository service when it builds the cache of a
     * repository that stores artifacts locally.
     */
    protected volatile LocalCacheRepo localCacheRepo;

    protected RemoteRepoBase(T descriptor, C repoConfig, InternalRepositoryService repositoryService,
            @Nullable RemoteRepo<?, ?> oldRemoteRepo) {
        this.descriptor = descriptor;
        this.repoConfig = repoConfig;
        this.repositoryService = repositoryService;
        if (oldRemoteRepo instanceof RemoteRepoBase<?, ?> old) {
            this.missedRetrievals = old.missedRetrievals;
        } else {
            this.missedRetrievals = new ConcurrentHashMap<>();
        }
    }

    @Override
    public String getKey() {
        return repoConfig.getKey();
    }

    @Override
    public T getDescriptor() {
        return descriptor;
    }

    @Override
    public C getRepoConfig() {
        return repoConfig;
    }

    public InternalRepositoryService getRepositoryService() {
        return repositoryService;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCache() {
        return false;
    }

    @Override
    public ChecksumPolicy getChecksumPolicy() {
        return REMOTE_CHECKSUM_POLICY;
    }

    @Override
    public String getUrl() {
        return repoConfig.getUrl();
    }

    @Override
    public boolean isStoreArtifactsLocally() {
        return repoConfig.getRepoTypeConfig() != null && repoConfig.getRepoTypeConfig().isStoreArtifactsLocally();
    }

    @Override
    public boolean isOffline() {
        return repoConfig.getRepoTypeConfig() != null && repoConfig.getRepoTypeConfig().isOffline();
    }

    /**
     * No failure tracking of upstreams exists yet, so a repository is never assumed offline.
     */
    @Override
    public boolean isAssumedOffline() {
        return false;
    }

    @Override
    public boolean isBlackedOut() {
        return repoConfig.getRepoTypeConfig() != null && repoConfig.getRepoTypeConfig().isBlackedOut();
    }

    @Override
    @Nullable
    public LocalCacheRepo getLocalCacheRepo() {
        return localCacheRepo;
    }

    @Override
    public void removeFromCaches(String path, boolean removeSubPaths) {
        String key = StringUtils.strip(path, "/");
        missedRetrievals.remove(key);
        if (removeSubPaths) {
            String prefix = key.isEmpty() ? "" : key + "/";
            missedRetrievals.keySet().removeIf(missed -> missed.startsWith(prefix));
        }
    }

    @Override
    public void clearCaches() {
        missedRetrievals.clear();
    }

    /**
     * Records that the upstream did not have the path.
     */
    protected void markMissed(String path) {
        missedRetrievals.put(StringUtils.strip(path, "/"), System.currentTimeMillis());
    }

    /**
     * @return when the upstream last did not have the path, null when it was not missed
     */
    @Nullable
    protected Long getMissedTime(String path) {
        return missedRetrievals.get(StringUtils.strip(path, "/"));
    }

    /**
     * Sets the cache repository of a repository that stores artifacts locally.
     */
    public void setLocalCacheRepo(LocalCacheRepo localCacheRepo) {
        this.localCacheRepo = localCacheRepo;
    }

    /**
     * Opens the content of a resource this repository resolved: from the cache when it is stored
     * there, else downloaded from upstream (and stored in the cache, after which the remote download
     * hooks run, told of the stored file under this repository's key; a hook that rejects the download has the
     * cached copy deleted).
     */
    public ResourceStreamHandle getResourceStreamHandle(InternalRequestContext requestContext, RepoResource resource)
            throws IOException, RepoRejectException {
        if (isBlackedOut()) {
            throw new BlackedOutException("Remote repository '" + getKey() + "' is blacked out");
        }
        LocalCacheRepo cache = getLocalCacheRepo();
        if (cache != null && resource.isFound() && !(resource instanceof RemoteRepoResource)
                && cache.getKey().equals(resource.getRepoKey())) {
            return repositoryService.getResourceStreamHandle(requestContext, cache, resource);
        }
        ResourceStreamHandle remoteHandle = downloadResource(resource.getRepoPath().getPath(), requestContext);
        if (cache == null) {
            return remoteHandle;
        }
        RepoResource cached;
        try {
            FileResource toCache = new FileResource(new FileInfoImpl(InternalRepoPathFactory.create(cache.getKey(),
                    resource.getRepoPath().getPath())));
            cached = repositoryService.saveResource(cache, new SaveResourceContext.Builder(toCache,
                    remoteHandle.getInputStream()).build());
        } finally {
            remoteHandle.close();
        }
        ArtifactoryContext context = ContextHelper.get();
        try {
            for (RemoteRepoInterceptor interceptor : context == null ? List.<RemoteRepoInterceptor>of()
                    : context.beansForType(RemoteRepoInterceptor.class).values()) {
                interceptor.afterRemoteDownload(new FileResource((FileInfo) VfsService.copyInfo(repositoryService
                        .getItemInfo(cached.getRepoPath()), InternalRepoPathFactory.create(getKey(), cached.getPath()), -1)));
            }
        } catch (RepoRejectException e) {
            repositoryService.undeploy(cached.getRepoPath(), false, false);
            throw e;
        }
        return repositoryService.getResourceStreamHandle(requestContext, cache, cached);
    }

    /**
     * Downloads the path from upstream; the caller closes the handle.
     *
     * @throws org.talleto.request.RemoteRequestException when the upstream answers with an error or cannot be
     *                                                     reached
     */
    protected abstract ResourceStreamHandle downloadResource(String relPath, InternalRequestContext context)
            throws IOException;

    /**
     * Releases per-request resources (connections); the repository stays usable.
     */
    public void close() {
    }

    /**
     * Releases everything the repository holds, when it is replaced or removed.
     */
    public void destroy() {
    }
}
