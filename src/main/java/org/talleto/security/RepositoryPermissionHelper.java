package org.talleto.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.util.RepoPathUtils;
import org.jfrog.access.common.PermissionScopeResourceType;

/**
 * Checks whether the user has any permission on a repository root, per repository key. Results are
 * cached in the two maps and never cleared, so one instance reflects permissions and configs as
 * first seen.
 */
@Slf4j
public class RepositoryPermissionHelper {

    private final Map<String, Boolean> realReposPermission = new HashMap<>();
    private final Map<String, Boolean> virtualReposPermission = new HashMap<>();
    private final Map<String, RepoConfig> virtualRepoConfigMap;
    private final Set<String> remoteRepoConfigs;

    private final InternalSecurityService securityService;
    private final RepositoryConfigService repositoryConfigService;

    public RepositoryPermissionHelper(InternalSecurityService securityService, RepositoryConfigService repositoryConfigService) {
        this.securityService = securityService;
        this.repositoryConfigService = repositoryConfigService;
        // Snapshot of virtual configs taken at construction. Collectors.toMap throws
        // IllegalStateException if two configs share a key.
        virtualRepoConfigMap = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.VIRTUAL)
                .stream()
                .collect(Collectors.toMap(RepoConfig::getKey, repoConfig -> repoConfig));
        // Remote keys are kept so their permission check can target the cache repository path
        // instead of the remote key.
        remoteRepoConfigs = repositoryConfigService.getRepoConfigKeysByType(Set.of(RepoDetailsType.REMOTE));
    }

    public List<RepoConfig> userHasPermissionsOnRepositoriesRoot(final List<RepoConfig> repoConfigs) {
        if (repoConfigs == null) {
            return List.of();
        }

        log.debug("Started verifying user permissions for {} repositories", repoConfigs.size());
        List<RepoConfig> permittedRepos = repoConfigs.stream()
                .filter(this::checkUserPermissions)
                .toList();
        log.debug("User permission check completed. Total permitted repositories: {}", permittedRepos.size());
        return permittedRepos;
    }

    private boolean checkUserPermissions(RepoConfig repoConfig) {
        // Configs whose key no longer exists are dropped even when passed in, so a stale list
        // cannot grant access.
        if (repoConfig == null || !repositoryConfigService.exists(repoConfig.getKey())) {
            return false;
        }

        if (log.isTraceEnabled()) {
            log.trace("Started verifying user permissions for repository '{}' of type '{}'", repoConfig.getKey(),
                    repoConfig.getRepoType().typeNameLowercase());
        }
        boolean isPermitted;
        if (repoConfig.isReal()) {
            isPermitted = checkUserPermissionsRealRepo(repoConfig.getKey());
        } else {
            // Every non-real config is cast to VirtualRepoConfig; any other non-real config type
            // would throw ClassCastException here.
            isPermitted = checkUserPermissionsVirtualRepo((VirtualRepoConfig) repoConfig);
        }
        if (log.isTraceEnabled()) {
            log.trace("User permission check completed for repository '{}'. The repository is {}permitted",
                    repoConfig.getKey(), isPermitted ? "" : "NOT ");
        }
        return isPermitted;
    }

    /**
     * Resolve each virtual repository by traversing through its included repositories.
     * At the leaf level:
     * - If the included repository is a real repository, check permissions on its root path.
     * - If the included repository is a virtual repository, recursively resolve its includes
     *   and verify permissions using the same logic.
     *
     * If the user has permission on any included real repository during traversal, the virtual
     * repository is considered permitted.
     *
     * To handle circular virtual repository references, maintain a set of visited keys during
     * traversal. If a key is encountered again, it indicates a cycle and traversal stops for
     * that branch while resolution continues for other keys.
     * Transitive virtual repositories are also tracked by a map, so if a user has permission on
     * a contained repository, there is no need to check its root path.
     */
    private boolean checkUserPermissionsVirtualRepo(VirtualRepoConfig virtualRepoConfig) {
        // Memoized result. A virtual reachable from several roots is resolved at most once per
        // instance.
        Boolean isPermitted = virtualReposPermission.get(virtualRepoConfig.getKey());
        if (isPermitted != null) {
            return isPermitted.booleanValue();
        }

        // The flattened set holds only non-virtual keys. Any single permitted key is enough, so
        // iteration order only changes which check runs first.
        Set<String> resolvedRepoKeys = getResolvedRepositoryKeys(virtualRepoConfig);

        for (String repoKey : resolvedRepoKeys) {
            RepoConfig repoConfig = virtualRepoConfigMap.get(repoKey);
            if (repoConfig != null) {
                if (checkUserPermissionsVirtualRepo((VirtualRepoConfig) repoConfig)) {
                    virtualReposPermission.put(virtualRepoConfig.getKey(), true);
                    return true;
                }
            } else if (checkUserPermissionsRealRepo(repoKey)) {
                virtualReposPermission.put(virtualRepoConfig.getKey(), true);
                return true;
            }
        }

        // Caching false lets resolve() skip this virtual wherever it is nested later.
        virtualReposPermission.put(virtualRepoConfig.getKey(), false);
        return false;
    }

    private boolean checkUserPermissionsRealRepo(String repoKey) {
        // Each real key is checked against the security service at most once per instance.
        return realReposPermission.computeIfAbsent(repoKey, this::hasPermissionOnRoot);
    }

    private boolean hasPermissionOnRoot(String repoKey) {
        // A remote repository is checked on the root of its cache repository, built with
        // RepoPathUtils.addDashCache.
        RepoPath path = InternalRepoPathFactory.repoRootPath(remoteRepoConfigs.contains(repoKey) ? RepoPathUtils.addDashCache(repoKey) : repoKey);
        // Any permission at all on the root counts. The loop stops at the first one granted.
        for (ArtifactoryPermission permission : ArtifactoryPermission.values()) {
            if (securityService.hasPermission(PermissionScopeResourceType.ARTIFACT, path, permission)) {
                return true;
            }
        }
        return false;
    }

/**
  * Retrieve the set of resolved repository keys for the given virtual repository.
  * The resolution follows include-based traversal and handles cycles safely.
  */
  private Set<String> getResolvedRepositoryKeys(VirtualRepoConfig virtualRepoConfig) {
        Set<String> resolvedRepos = new HashSet<>();
        resolve(virtualRepoConfig, resolvedRepos, new HashSet<>());
        return resolvedRepos;
    }

    private void resolve(VirtualRepoConfig virtualRepoConfig, Set<String> resolvedRepos, Set<String> visitedKeys) {
        String key = virtualRepoConfig.getKey();

        // The visited set is shared across the whole traversal. A cycle stops that branch, and a
        // virtual reached by two paths is expanded only once.
        if (visitedKeys.contains(key)) {
            return;
        }
        visitedKeys.add(key);

        virtualRepoConfig.getRepoTypeConfig().getRepositoryRefs().forEach(ref -> {
            RepoConfig repoConfig = virtualRepoConfigMap.get(ref);
            if (repoConfig != null) {
                /*
                 * If the nested virtual repo is already marked as not permitted
                 * (due to a previous check), skip resolving it again.
                 * Its repositories cannot grant permission.
                 */
                Boolean isPermitted = virtualReposPermission.get(ref);
                // A null entry (not yet checked) or true is still expanded. Only a cached false is
                // skipped.
                if (!Boolean.FALSE.equals(isPermitted)) {
                    resolve((VirtualRepoConfig) repoConfig, resolvedRepos, visitedKeys);
                }
            } else {
                // Any ref that is not a known virtual key is treated as a real leaf, including
                // remote repositories.
                resolvedRepos.add(ref);
            }
        });
    }
}
