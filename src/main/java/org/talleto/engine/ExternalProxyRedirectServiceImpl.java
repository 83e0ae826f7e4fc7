/*
 * Decides whether a download should be redirected to a controlled cache, and builds the URI for
 * that redirect. shouldRedirect runs its checks in a fixed order: feature flag, redirect type,
 * request checks, then resource checks. The first check that fails logs a debug reason and returns
 * false. createRedirectUri tags the URI with the controlled-cache origin and the artifact's sha1.
 */
package org.talleto.engine;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.ExternalProxyRedirectService;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.request.Request;
import org.talleto.request.RequestResponseHelper;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.util.RepoPathUtils;
import org.jfrog.storage.binstore.ifc.RedirectType;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ExternalProxyRedirectServiceImpl implements ExternalProxyRedirectService {

    /**
     * Shared prefix, so every refusal reason in the debug log reads the same way.
     */
    private static final String NO_REDIRECT_LOG_PREFIX = "Not redirecting to controlled cache. Reason:";

    private final RepositoryService repositoryService;

    @Override
    public boolean shouldRedirect(@Nonnull Request request, @Nonnull RepoResource resource, @Nonnull RedirectType redirectType) {
        if (!ConstantValues.artifactCacheControllerEnabled.getBoolean()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Feature flag is disabled");
            return false;
        }
        if (redirectType != RedirectType.DIRECT) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Redirect type is not DIRECT");
            return false;
        }
        // Request checks run before resource checks, so the remote repository config lookup
        // happens only for requests that pass every earlier check.
        if (shouldPreventRedirectBasedOnRequest(request)) {
            return false;
        }
        if (shouldPreventRedirectBasedOnResource(resource)) {
            return false;
        }
        return true;
    }

    private static boolean shouldPreventRedirectBasedOnRequest(Request request) {
        // A request that already carries the controlled-cache origin is served directly instead of
        // being redirected again.
        if (ExternalProxyRedirectUtil.isRedirectedFromCachingProxy(request)) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Request is already redirected from caching proxy");
            return true;
        }
        if (request.isHeadOnly()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Request is HEAD only");
            return true;
        }
        if (request.isRange()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Request is range request");
            return true;
        }
        // A redirect happens only when the client opts in through the controlled-cache header.
        if (!isHeaderToUseControlledCacheSetByClient(request)) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Header to use controlled cache is not set by client");
            return true;
        }
        return false;
    }

    private boolean shouldPreventRedirectBasedOnResource(RepoResource resource) {
        if (!resource.isFound()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Resource not found");
            return true;
        }
        if (isRemoteRepoAndDoesNotStoreLocally(resource)) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Remote repo does not store artifacts locally");
            return true;
        }
        if (resource.isExpirable()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Resource is expirable");
            return true;
        }
        return false;
    }

    /**
     * A missing, empty or whitespace-only header value all count as not set, because
     * StringUtils.isBlank is true for null, empty and whitespace strings.
     */
    private static boolean isHeaderToUseControlledCacheSetByClient(Request request) {
        String cacheHeader = RequestResponseHelper.getHeader(request, ExternalProxyRedirectUtil.CONTROLLED_CACHE_HEADER);
        return !StringUtils.isBlank(cacheHeader);
    }

    @Override
    public URI createRedirectUri(@Nonnull RepoResourceInfo repoResourceInfo) {
        String path = RepoPathUtils.removeDashCacheFromPath(repoResourceInfo.getRepoPath());
        // The result is /artifactory followed by the cleaned repo path, with origin and key query
        // parameters. A request that comes back with origin set to this value is recognised by
        // isRedirectedFromCachingProxy.
        return UriBuilder.fromUri("/artifactory")
                .path(path)
                .queryParam("origin", ExternalProxyRedirectUtil.CONTROLLED_CACHE_ORIGIN)
                .queryParam("key", repoResourceInfo.getSha1())
                .build();
    }

    /**
     * This returns false when no remote config exists for the repo key or it has no type config,
     * so non-remote repos are not blocked here.
     */
    private boolean isRemoteRepoAndDoesNotStoreLocally(RepoResource resource) {
        RemoteRepoConfig remoteRepoConfig = repositoryService.getRemoteRepoConfigByKey(resource.getRepoPath().getRepoKey());
        if (remoteRepoConfig != null && remoteRepoConfig.getRepoTypeConfig() != null) {
            return !remoteRepoConfig.getRepoTypeConfig().isStoreArtifactsLocally();
        }
        return false;
    }
}
