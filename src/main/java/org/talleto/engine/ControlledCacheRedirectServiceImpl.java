/*
 * Decides whether a download should be answered by redirecting to a controlled cache, and builds
 * the redirect URI. shouldRedirect applies its checks in order: the feature flag, a
 * disableRedirect request parameter, a non-null redirect type, the request checks and then the
 * resource checks. It returns true only when none of these refuses. createRedirectUri appends the
 * resource path, as processed by RepoPathUtils.removeDashCacheFromPath, under a fixed base path
 * and adds the SHA-1 as the "key" query parameter.
 */
package org.talleto.engine;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.ControlledCacheRedirectService;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.request.Request;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.util.RepoPathUtils;
import org.jfrog.storage.binstore.ifc.RedirectType;
import org.springframework.stereotype.Service;

import static org.talleto.engine.ControlledCacheConstants.SHA1_QUERY_PARAM;

@Service
@Slf4j
@RequiredArgsConstructor
public class ControlledCacheRedirectServiceImpl implements ControlledCacheRedirectService {
    private static final String NO_REDIRECT_LOG_PREFIX = "Not redirecting to controlled cache. Reason:";
    private final RepositoryService repositoryService;

    @Override
    public boolean shouldRedirect(@NonNull Request request,
                                  @NonNull RepoResource resource,
                                  @Nullable RedirectType redirectType) {

        if (!ConstantValues.artifactControlledCacheEnabled.getBoolean()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Feature flag is disabled");
            return false;
        }

        // A parameter value of "true" in any letter case turns redirects off for this request. A
        // missing parameter parses as false and lets checking continue.
        if (Boolean.parseBoolean(request.getParameter("artifactory.disableRedirect"))) {
            return false;
        }

        if (redirectType == null) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Redirect type is null");
            return false;
        }

        // Request checks run before resource checks, so a HEAD, range or non-validate request
        // never reaches the repositoryService lookup.
        if (shouldPreventRedirectBasedOnRequest(request)) {
            return false;
        }

        if (shouldPreventRedirectBasedOnResource(resource)) {
            return false;
        }

        return true;
    }

    private static boolean shouldPreventRedirectBasedOnRequest(@NonNull Request request) {
        if (request.isHeadOnly()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Request is HEAD only");
            return true;
        }

        if (request.isRange()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Request is range request");
            return true;
        }

        // Only requests whose cache-request header equals the validate value, ignoring case, may
        // be redirected. A missing header counts as not validating.
        if (!ControlledCacheRedirectUtil.isCacheControlValidateRequest(request)) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Request is not a cache validation request");
            return true;
        }

        return false;
    }

    private boolean shouldPreventRedirectBasedOnResource(@NonNull RepoResource resource) {
        if (!resource.isFound()) {
            log.debug(NO_REDIRECT_LOG_PREFIX + " Resource not found");
            return true;
        }

        // A repository with no remote config, or with no type config, is treated as storing
        // locally and does not block the redirect.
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

    @Override
    public URI createRedirectUri(@NonNull RepoResourceInfo repoResourceInfo) {
        String path = RepoPathUtils.removeDashCacheFromPath(repoResourceInfo.getRepoPath());
        return UriBuilder.fromUri("/artifactory").path(path)
                .queryParam(SHA1_QUERY_PARAM, repoResourceInfo.getSha1())
                .build();
    }

    private boolean isRemoteRepoAndDoesNotStoreLocally(RepoResource resource) {
        RemoteRepoConfig remoteRepoConfig = repositoryService.getRemoteRepoConfigByKey(resource.getRepoPath()
                .getRepoKey());
        // isStoreArtifactsLocally being false means the remote repository keeps no local copy, so
        // there is nothing cached to redirect to.
        if (remoteRepoConfig != null && remoteRepoConfig.getRepoTypeConfig() != null) {
            return !remoteRepoConfig.getRepoTypeConfig().isStoreArtifactsLocally();
        }
        return false;
    }
}
