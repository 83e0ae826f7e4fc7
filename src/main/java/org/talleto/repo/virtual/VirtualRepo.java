/*
 * Serves a virtual repository: requests are resolved through its member repositories or, when the
 * package resolution service asks for it, through a package download strategy, and the repository
 * also holds a storage of its own for what it caches. getInfo first checks the repository's
 * include/exclude patterns, then tries package resolution, then asks each searchable member in
 * order and stops at the first found or blocked resource. The members come from the key list in
 * the repository config, looked up by kind through the repository service. Both the member
 * resolver and the cache storage are created lazily, and every storage method delegates to that
 * cache storage.
 */
package org.talleto.repo.virtual;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.annotation.Nullable;

import com.jfrog.ph.acl.exception.PackageVirtualTraversalException;

import org.apache.http.HttpStatus;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.checksum.policy.ChecksumPolicy;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.ph.PackageVirtualDownloadStrategy;
import org.talleto.ph.PackageVirtualResolutionService;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.db.RepoStorage;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.service.VfsService;

/**
 * A virtual repository: resolves requests through its member repositories (in configured order,
 * nested virtual repositories flattened), or through the package handler when the package virtual resolution
 * service says so for the request, and keeps the metadata it computes in its own cache.
 */
public class VirtualRepo implements StoringRepo<VirtualRepoDescriptor, VirtualRepoConfig> {

    /**
     * Virtual repositories store no client deployments, so client checksums are not verified here.
     */
    private static final ChecksumPolicy VIRTUAL_CHECKSUM_POLICY = () -> false;

    private final VirtualRepoDescriptor descriptor;
    private final VirtualRepoConfig repoConfig;
    private final InternalRepositoryService repositoryService;
    private final CentralConfigService centralConfigService;
    /**
     * Volatile so that a resolver published by one thread under the lock in
     * getVirtualRepositoriesResolver is fully visible to threads reading it without the lock.
     */
    private volatile VirtualRepositoriesResolver resolver;
    /**
     * Set on first use by storage(); volatile so that other threads see the assigned instance.
     */
    private volatile RepoStorage storage;

    public VirtualRepo(VirtualRepoDescriptor descriptor, VirtualRepoConfig repoConfig,
            InternalRepositoryService repositoryService, CentralConfigService centralConfigService) {
        this.descriptor = descriptor;
        this.repoConfig = repoConfig;
        this.repositoryService = repositoryService;
        this.centralConfigService = centralConfigService;
    }

    @Override
    public String getKey() {
        return repoConfig.getKey();
    }

    @Override
    public VirtualRepoDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public VirtualRepoConfig getRepoConfig() {
        return repoConfig;
    }

    @Override
    public boolean isReal() {
        return false;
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
        return VIRTUAL_CHECKSUM_POLICY;
    }

    /**
     * @return the resolver of this repository's members, created on first use
     */
    public VirtualRepositoriesResolver getVirtualRepositoriesResolver() {
        // Double-checked locking: the outer check avoids taking the lock once the resolver exists,
        // and the inner check stops two threads that both saw null from each building a resolver.
        if (resolver == null) {
            synchronized (this) {
                if (resolver == null) {
                    resolver = new VirtualRepositoriesResolver(this);
                }
            }
        }
        return resolver;
    }

    /**
     * @return the local, federated and remote-cache repositories reached through this repository
     * (nested virtual repositories flattened), in resolution order
     */
    public List<LocalRepo<?, ?>> getResolvedLocalFederatedAndCachedRepos() {
        // Local and federated repositories come first and remote caches after them, so local
        // content wins over cached remote content in the combined order.
        VirtualRepositoriesResolver repositoriesResolver = getVirtualRepositoriesResolver();
        List<LocalRepo<?, ?>> repos = new ArrayList<>(repositoriesResolver.getResolvedLocalAndFederatedRepos());
        repos.addAll(repositoriesResolver.getResolvedLocalCacheRepos());
        return repos;
    }

    /**
     * @return the remote repositories reached through this repository, in resolution order
     */
    public List<RemoteRepo<?, ?>> getResolvedRemoteRepos() {
        return getVirtualRepositoriesResolver().getResolvedRemoteRepos();
    }

    /**
     * @return the direct local and federated members
     */
    public List<LocalRepo<?, ?>> getLocalRepositories() {
        // Every member key is tried as a local or federated repository; keys of another kind come
        // back null and are dropped, so getRemoteRepositories and getVirtualRepositories each keep
        // a different subset of the same key list.
        return memberRefs().stream()
                .map(repositoryService::localOrFederatedRepositoryByKey)
                .filter(Objects::nonNull)
                .<LocalRepo<?, ?>>map(repo -> repo)
                .toList();
    }

    /**
     * @return the direct remote members
     */
    public List<RemoteRepo<?, ?>> getRemoteRepositories() {
        return memberRefs().stream()
                .map(repositoryService::remoteRepositoryByKey)
                .filter(Objects::nonNull)
                .<RemoteRepo<?, ?>>map(repo -> repo)
                .toList();
    }

    /**
     * @return the direct virtual members
     */
    public List<VirtualRepo> getVirtualRepositories() {
        return memberRefs().stream()
                .map(repositoryService::virtualRepositoryByKey)
                .filter(Objects::nonNull)
                .toList();
    }

    private List<String> memberRefs() {
        // A config with no type section or no member list gives an empty list, so the three member
        // getters return empty lists instead of failing.
        if (repoConfig.getRepoTypeConfig() == null || repoConfig.getRepoTypeConfig().getRepositoryRefs() == null) {
            return List.of();
        }
        return repoConfig.getRepoTypeConfig().getRepositoryRefs();
    }

    /**
     * @return whether requests coming from another server may be resolved through remote members
     */
    public boolean isArtifactoryRequestsCanRetrieveRemoteArtifacts() {
        // False when the type section is missing, so remote retrieval for requests from other
        // servers is off unless it is configured.
        return repoConfig.getRepoTypeConfig() != null
                && repoConfig.getRepoTypeConfig().isArtifactoryRequestsCanRetrieveRemoteArtifacts();
    }

    /**
     * A cached resource is expired when it is expirable and older than the repository's virtual
     * cache period.
     */
    public boolean isCachedResourceExpired(RepoResource resource) {
        // A resource that cannot expire is never treated as stale, whatever its age.
        if (!resource.isExpirable()) {
            return false;
        }
        VirtualCacheConfig cacheConfig = repoConfig.getRepoTypeConfig() != null
                ? repoConfig.getRepoTypeConfig().getVirtualCacheConfig() : null;
        // Example: a period of 600 seconds is 600000 ms; a resource last updated at 1000000 counts
        // as expired once the clock reaches 1600000. Without a cache config the period is 0, so
        // any expirable resource updated at or before now is expired.
        long periodMillis = cacheConfig != null ? cacheConfig.getVirtualRetrievalCachePeriodSecs() * 1000L : 0L;
        long lastUpdated = resource.getInfo().getLastUpdated();
        return lastUpdated + periodMillis <= System.currentTimeMillis();
    }

    /**
     * @return whether the repository's include/exclude patterns accept the path
     */
    public boolean isPathPatternValid(RepoPath repoPath, String path) {
        return VirtualResolverRequestFilter.matchesPatterns(repoConfig, path, repoPath.isFolder());
    }

    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        // The path is built from this repository's key, not the key in the request, so pattern
        // checks and unfound results name the virtual repository.
        RepoPath repoPath = InternalRepoPathFactory.create(getKey(), context.getResourcePath());
        // Patterns are checked before any member is asked, so a rejected path never reaches
        // package resolution or the members.
        if (!isPathPatternValid(repoPath, repoPath.getPath())) {
            return new UnfoundRepoResource(repoPath, "The repository's include/exclude patterns reject the path",
                    HttpStatus.SC_NOT_FOUND);
        }
        // With no application context, package resolution is skipped and only the member search
        // runs.
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        PackageVirtualResolutionService packageResolution = artifactoryContext == null ? null
                : artifactoryContext.beanForType(PackageVirtualResolutionService.class);
        if (packageResolution != null && packageResolution.shouldUsePackageVirtualResolution(context)) {
            try {
                return new PackageVirtualDownloadStrategy(this, packageResolution).getInfo(context);
            } catch (PackageVirtualTraversalException e) {
                // A traversal failure becomes an unfound resource that keeps the exception's
                // message and status rather than propagating.
                return new UnfoundRepoResource(repoPath, e.getMessage(), e.getStatus());
            }
        }
        // The resolver picks the members to search for this path; whether the request came from
        // another server is passed because that can affect which members take part.
        for (RealRepo<?, ?> member : getVirtualRepositoriesResolver().assembleSearchRepositoriesList(repoPath,
                context.isFromAnotherArtifactory())) {
            RepoResource resource = member.getInfo(context);
            // A blocked resource also ends the search, so a member that blocks the path prevents
            // later members from serving it.
            if (resource.isFound() || resource.isBlocked()) {
                return resource;
            }
        }
        // Reached when there are no members or when none of them found or blocked the resource.
        return new UnfoundRepoResource(repoPath, "Could not find resource in any member", HttpStatus.SC_NOT_FOUND);
    }

    /**
     * @return what the virtual cache holds for the request's path
     */
    public RepoResource getInfoFromVirtualCache(InternalRequestContext context) {
        // Reads only this repository's own storage, so it can return a cached result without
        // asking any member.
        return storage().getInfo(InternalRepoPathFactory.create(getKey(), context.getResourcePath()));
    }

    /**
     * Deletes a path from the virtual cache.
     */
    public void undeploy(DeleteContext deleteContext) {
        // Delegates to the repository service using the path from the delete context.
        repositoryService.undeploy(deleteContext.getRepoPath(), false, false);
    }

    private RepoStorage storage() {
        // Creation needs ContextHelper.get() to return a context at that moment, whereas getInfo
        // works without one.
        if (storage == null) {
            storage = new RepoStorage(getKey(), ContextHelper.get().beanForType(VfsService.class));
        }
        return storage;
    }

    /**
     * This method and the other storage methods that follow delegate to the storage keyed by this
     * repository's key.
     */
    @Override
    public boolean itemExists(String relPath) {
        return storage().itemExists(relPath);
    }

    @Override
    @Nullable
    public <I extends ItemInfo> VfsItem<I> getImmutableFsItem(RepoPath repoPath) {
        return storage().getImmutableFsItem(repoPath);
    }

    @Override
    public <I extends ItemInfo> VfsItem<I> getImmutableFsItem(ItemInfo itemInfo) {
        return storage().getImmutableFsItem(itemInfo);
    }

    @Override
    @Nullable
    public VfsFile<?> getImmutableFile(RepoPath repoPath) {
        return storage().getImmutableFile(repoPath);
    }

    @Override
    @Nullable
    public MutableVfsItem<?> getMutableFsItem(RepoPath repoPath) {
        return storage().getMutableFsItem(repoPath);
    }

    @Override
    public MutableVfsItem<MutableItemInfo> getMutableFsItem(VfsItem<?> item, ItemInfo originalInfo,
            @Nullable Properties originalProperties) {
        return storage().getMutableFsItem(item, originalInfo, originalProperties);
    }

    @Override
    public MutableVfsFile createOrGetFile(RepoPath repoPath) {
        return storage().createOrGetFile(repoPath);
    }

    @Override
    public String toString() {
        // Gives just the key, so logs and messages that print the repository show its key.
        return getKey();
    }
}
