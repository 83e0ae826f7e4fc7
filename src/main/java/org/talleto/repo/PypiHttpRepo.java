package org.talleto.repo;

import com.google.common.annotations.VisibleForTesting;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.ResearchService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.PathOverrideRequestContext;
import org.talleto.request.RequestContext;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.talleto.util.HttpUtils;

/**
 * PyPI remote repo. For upstream URLs opted in by configuration, it adds "packages/" to outgoing
 * requests and caches and looks up paths without it.
 */
@Slf4j
public class PypiHttpRepo extends HttpRepo {

    static final String PYPI_PACKAGES_PATH_PREFIX = "packages/";

    /**
     * Computed once in the constructor. Later config changes only apply to newly built repo
     * instances.
     */
    private final boolean isSupportStrippingPackages;

    PypiHttpRepo(HttpRepoDescriptor descriptor, RemoteRepoConfig remoteRepoConfig, InternalRepositoryService repositoryService, AddonsManager addonsManager, ResearchService researchService, RemoteRepo oldRemoteRepo, OnlineMonitorService onlineMonitorService, CentralConfigService configService, IRequestRateLimiterService requestRateLimiterService) {
        super(descriptor, remoteRepoConfig, repositoryService, addonsManager, researchService, oldRemoteRepo, onlineMonitorService, configService, requestRateLimiterService);
        this.isSupportStrippingPackages = shouldSupportStrippingPackages(descriptor);
    }

    /**
     * Determine whether the repository should be opted-in to support the PyPI `/packages/` path prefix.
     *
     * - The `pypiUrlsToDetectPackagesPrefixEnabled` system property needs to be enabled.
     * - The repository URL needs to start with one of the URLs in the `pypiUrlsToDetectPackagesPrefix` system property.
     */
    private static boolean shouldSupportStrippingPackages(HttpRepoDescriptor descriptor) {
        if (!ConstantValues.pypiUrlsToDetectPackagesPrefixEnabled.getBoolean()) {
            return false;
        }
        var url = descriptor.getUrl();
        if (url == null) return false;

        var pypiUrls = ConstantValues.pypiUrlsToDetectPackagesPrefix.getList();
        // Plain string prefix match against the configured list. An empty list disables stripping.
        return pypiUrls.stream().anyMatch(url::startsWith);
    }

    @VisibleForTesting
    boolean isSupportStrippingPackages() {
        return isSupportStrippingPackages;
    }

    /**
     * Strip "packages/" prefix from the given path.
     *
     * Only strips the prefix for repos known to support the `/packages/` path.
     */
    @VisibleForTesting
    String normalizePypiCachePath(String path) {
        // Example: "packages/ab/foo.whl" becomes "ab/foo.whl". Other paths, and every path on
        // repos that are not opted in, come back unchanged.
        if (isSupportStrippingPackages && path.startsWith(PYPI_PACKAGES_PATH_PREFIX)) {
            return path.substring(PYPI_PACKAGES_PATH_PREFIX.length());
        }
        return path;
    }

    @Override
    RepoResource internalGetInfo(RepoPath repoPath, InternalRequestContext context) {
        String path = repoPath.getPath();
        String normalizedPath = normalizePypiCachePath(path);

        // A new repo path is built only when stripping actually changed the path.
        if (!normalizedPath.equals(path)) {
            log.debug("PyPI cache storage path normalization: '{}' -> '{}'", path, normalizedPath);
            RepoPath normalizedRepoPath = InternalRepoPathFactory.create(getKey(), normalizedPath);
            return super.internalGetInfo(normalizedRepoPath, context);
        }

        return super.internalGetInfo(repoPath, context);
    }

    @Override
    protected String appendAndGetUrl(String pathToAppend, RequestContext context) {
        // Absolute URLs are left alone, and a path that already has the prefix is not prefixed
        // twice. Example: "ab/foo.whl" is fetched as "packages/ab/foo.whl".
        if (isSupportStrippingPackages &&
                !HttpUtils.isAbsolute(pathToAppend) &&
                !pathToAppend.startsWith(PYPI_PACKAGES_PATH_PREFIX)) {
            pathToAppend = PYPI_PACKAGES_PATH_PREFIX + pathToAppend;
        }
        return super.appendAndGetUrl(pathToAppend, context);
    }

    @Override
    String getResourceOfflineRepoPath(String path, String repoPath) {
        // Offline lookups use the stripped path, the same form the cache lookups fall back to.
        return super.getResourceOfflineRepoPath(normalizePypiCachePath(path), repoPath);
    }

    @Override
    protected RepoResource getInfoFromCache(InternalRequestContext context) {
        // Check the exact requested path first.
        RepoResource cached = getLocalCacheRepo().getInfo(context);
        if (cached.isFound()) {
            return cached;
        }

        // Fall back to the normalized path (without "packages/" prefix).
        String path = context.getResourcePath();
        String normalizedPath = normalizePypiCachePath(path);

        if (!normalizedPath.equals(path)) {
            log.debug("PyPI cache path normalization: '{}' -> '{}'", path, normalizedPath);
            InternalRequestContext normalizedCtx = new PathOverrideRequestContext(
                    context, InternalRepoPathFactory.create(getKey(), normalizedPath));
            return getLocalCacheRepo().getInfo(normalizedCtx);
        }

        // Returns the original not-found result when there is no prefix to strip.
        return cached;
    }

    /**
     * Falls back to the path without the "packages/" prefix when the requested path isn't found in the cache.
     *
     * Only strips paths for repositories that are known to support the `/packages/` path.
     */
    @Override
    protected RepoResource getCachedResource(String relPath) {
        RepoResource cached = super.getCachedResource(relPath);
        if (cached.isFound()) {
            return cached;
        }
        String normalizedPath = normalizePypiCachePath(relPath);
        if (!normalizedPath.equals(relPath)) {
            // The second lookup runs only after the exact path missed, so an entry stored under
            // the prefixed path wins.
            return super.getCachedResource(normalizedPath);
        }
        return cached;
    }
}
