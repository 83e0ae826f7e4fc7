/*
 * Answers authorization questions for the current caller by querying an Access permissions client,
 * and passes ACL create, update and delete requests through adapter, persistence and interceptor
 * steps. Most yes/no checks follow the same gate sequence: unauthenticated callers get false,
 * admins get true, and everyone else is turned into an AccessPrincipal. That principal is then
 * used to list permissions for one resource type and action, and any non-empty result counts as
 * granted. Principal creation resolves the user by username and falls back to a groups-only
 * principal, and a null principal always means denial or an empty list. Path-level checks in
 * isGranted build a PermissionScope whose resource type and repoType attribute depend on how the
 * repository key classifies. Two enum mappings translate ArtifactoryPermission into the v1 Action
 * used by listing queries and the v2 Action used by scope checks.
 */
package org.talleto.security;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.PermissionHeuristicScore;
import org.talleto.entitlement.EntitlementType;
import org.talleto.logging.throttle.LogThrottleMarker;
import org.talleto.permissions.PermissionsCacheType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.cache.expirable.InternalMetadataChecker;
import org.talleto.storage.db.security.service.access.AclMapper;
import org.talleto.util.RepoPathUtils;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.client.auth.AccessPrincipalImpl;
import org.jfrog.access.common.Action;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.permission.Permission;
import org.jfrog.access.rest.user.User;
import org.springframework.context.annotation.Profile;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link AuthorizationService} backed by Access permissions. Active under the
 * {@code permissions-cache-access} profile.
 */
@Slf4j
@Service
@Profile("permissions-cache-access")
public class AuthorizationServiceImpl extends AuthorizationServiceBase implements AuthorizationService {

    /**
     * Key of the single attribute attached to artifact permission scopes. The two maps below are
     * immutable single-entry attribute sets built once with Map.of and List.of and reused for
     * every local or remote scope.
     */
    private static final String REPO_TYPE_ATTRIBUTE = "repoType";
    private static final Map<String, List<String>> REPO_TYPE_LOCAL_ATTRS =
            Map.of(REPO_TYPE_ATTRIBUTE, List.of("local"));
    private static final Map<String, List<String>> REPO_TYPE_REMOTE_ATTRS =
            Map.of(REPO_TYPE_ATTRIBUTE, List.of("remote"));

    /**
     * Runs once after the bean is constructed and only logs which permissions cache type this
     * profile activates.
     */
    @PostConstruct
    @SuppressWarnings("unused")
    public void postConstruct() {
        log.info("Active permissions cache type: {}", PermissionsCacheType.ACCESS);
    }

    /**
     * Decides whether the caller may manage the given permission target. After the authentication,
     * admin and principal gates, it picks the resource type from the target's runtime class and
     * lists the principal's MANAGE permissions of that type. It returns true when any returned
     * display name equals the target name exactly under String.equals, so a target "team-builds"
     * matches "team-builds" but not "Team-Builds".
     */
    public boolean canManage(PermissionTarget target) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        // The authentication test comes first, so an anonymous caller never reaches the admin test
        // or any remote query.
        if (!isAuthenticated(authentication)) {
            log.debug("canManage - Returning false due to unauthenticated user");
            return false;
        }

        // Admins are answered locally without contacting the permissions client.
        if (isAdmin(authentication)) {
            log.debug("canManage - Returning true due to admin user");
            return true;
        }

        // A null principal arises only when createAccessPrincipal cannot resolve a user and has no
        // groups to fall back to.
        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("canManage - Returning false due to null principal");
            return false;
        }

        // Check the principal permissions for a manage action on the specific resource type.
        ResourceType resourceType;
        // The instanceof tests are tried in this order, and the first match wins. Any other target
        // type is logged and denied without a remote query.
        if (target instanceof BuildPermissionTarget) {
            resourceType = ResourceType.BUILD;
        } else if (target instanceof ReleaseBundlePermissionTarget) {
            resourceType = ResourceType.RELEASE_BUNDLE;
        } else if (target instanceof RepoPermissionTarget) {
            resourceType = ResourceType.REPO;
        } else {
            log.warn("Unknown permission target type: {}", target.getClass().getName());
            return false;
        }

        // The fourth argument is fixed at false here, while the listing methods pass true. One
        // matching permission among many is enough for anyMatch to return true.
        return accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, resourceType, Action.MANAGE, false)
                .getPermissions()
                .stream()
                .map(Permission::getDisplayName)
                .anyMatch(target.getName()::equals);
    }

    /**
     * Uses the same gate sequence as canManage, then hands excludeInternalProjectSpecific to the
     * helper, which inverts it before querying.
     */
    @Override
    public boolean hasRepoPermission(ArtifactoryPermission permission,
                                     boolean excludeInternalProjectSpecific) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!isAuthenticated(authentication)) {
            log.debug("hasRepoPermission - Returning false due to unauthenticated user");
            return false;
        }

        if (isAdmin(authentication)) {
            log.debug("hasRepoPermission - Returning true due to admin user");
            return true;
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("hasRepoPermission - Returning false due to null principal");
            return false;
        }

        log.debug("hasRepoPermission - permission = {}, excludeInternal = {}",
                permission, excludeInternalProjectSpecific);
        return isRepoActionPermittedForPrincipal(permission, excludeInternalProjectSpecific, principal);
    }

    /**
     * Maps the permission to a v1 Action and lists the principal's REPO permissions, converting
     * each one to a RepoAcl and its target. Only emptiness decides the result, so a matching
     * permission on any repository grants. The mapped targets are used solely for the debug log.
     * RepoAcl.class::cast throws ClassCastException if the mapper yields another Acl type.
     */
    private boolean isRepoActionPermittedForPrincipal(ArtifactoryPermission permission,
                                                      boolean excludeInternal,
                                                      AccessPrincipal principal) {
        // The flag is sent inverted, so excludeInternal=true passes false and
        // excludeInternal=false passes true.
        List<RepoPermissionTarget> repoPermissionTargets = accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.REPO,
                        toAction(permission), !excludeInternal)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryRepoAcl)
                .map(RepoAcl.class::cast)
                .map(Acl::getPermissionTarget)
                .toList();
        log.debug("repoPermissionTargets = {}", repoPermissionTargets);
        return !repoPermissionTargets.isEmpty();
    }

    /**
     * buildRepo may be null, and a null or empty value means any build permission target counts.
     */
    @Override
    public boolean hasBuildPermission(@Nullable String buildRepo, ArtifactoryPermission permission,
                                      boolean excludeInternalProjectSpecific) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!isAuthenticated(authentication)) {
            log.debug("hasBuildPermission - Returning false due to unauthenticated user");
            return false;
        }

        if (isAdmin(authentication)) {
            log.debug("hasBuildPermission - Returning true due to admin user");
            return true;
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("hasBuildPermission - Returning false due to null principal");
            return false;
        }

        log.debug("hasBuildPermission - buildRepo = {}, permission = {}, excludeInternal = {}",
                buildRepo, permission, excludeInternalProjectSpecific);
        return isBuildActionPermittedForPrincipal(buildRepo, permission, excludeInternalProjectSpecific,
                principal);
    }

    /**
     * Lists the principal's BUILD permissions for the mapped action, then keeps only targets that
     * cover buildRepo. StringUtils.isEmpty is true for both null and "", so either value disables
     * the filter. For example, buildRepo "build-info-a" keeps only targets whose repo key set
     * contains exactly that string. With null, every target passes and any build permission for
     * the action grants.
     */
    private boolean isBuildActionPermittedForPrincipal(@Nullable String buildRepo,
                                                       ArtifactoryPermission permission,
                                                       boolean excludeInternal,
                                                       AccessPrincipal principal) {
        List<BuildPermissionTarget> buildPermissionTargets = accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.BUILD,
                        toAction(permission), !excludeInternal)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryBuildAcl)
                .map(BuildAcl.class::cast)
                .map(Acl::getPermissionTarget)
                .filter(pt -> StringUtils.isEmpty(buildRepo) || pt.getRepoKeys().contains(buildRepo))
                .toList();
        log.debug("buildPermissionTargets = {}", buildPermissionTargets);
        return !buildPermissionTargets.isEmpty();
    }

    /**
     * The admin test runs before the entitlement test, so admins are granted even without the
     * release-bundle entitlement. When getByLicense is false, entitlement is not consulted at all.
     */
    @Override
    public boolean hasReleaseBundlePermission(ArtifactoryPermission permission,
                                              boolean excludeInternalProjectSpecific,
                                              boolean getByLicense) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!isAuthenticated(authentication)) {
            log.debug("hasReleaseBundlePermission - Returning false due to unauthenticated user");
            return false;
        }

        if (isAdmin(authentication)) {
            log.debug("hasReleaseBundlePermission - Returning true due to admin user");
            return true;
        }

        // Placed before principal creation, so an unentitled caller triggers no user lookup.
        if (getByLicense && !addons.isEntitled(EntitlementType.RELEASE_BUNDLES_READ)) {
            log.debug("hasReleaseBundlePermission - Returning false due to not entitled");
            return false;
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("hasReleaseBundlePermission - Returning false due to null principal");
            return false;
        }

        log.debug("hasReleaseBundlePermission - permission = {}, excludeInternal = {}, byLicense = {}",
                permission, excludeInternalProjectSpecific, getByLicense);
        return isReleaseBundleActionPermittedForPrincipal(permission, excludeInternalProjectSpecific,
                principal);
    }

    /**
     * Mirrors the repo helper for RELEASE_BUNDLE permissions: it converts each permission and
     * grants when at least one target comes back.
     */
    private boolean isReleaseBundleActionPermittedForPrincipal(ArtifactoryPermission permission,
                                                               boolean excludeInternal,
                                                               AccessPrincipal principal) {
        List<ReleaseBundlePermissionTarget> releaseBundlePermissionTargets = accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.RELEASE_BUNDLE,
                        toAction(permission), !excludeInternal)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryReleaseBundleAcl)
                .map(ReleaseBundleAcl.class::cast)
                .map(Acl::getPermissionTarget)
                .toList();
        log.debug("releaseBundlePermissionTargets = {}", releaseBundlePermissionTargets);
        return !releaseBundlePermissionTargets.isEmpty();
    }

    /**
     * Starts from a global flag on buildFacade, which grants even unauthenticated callers. There
     * is no admin shortcut, so admins also go through the principal query. The action is fixed to
     * READ and the fourth argument to true, and any returned build target grants.
     */
    public boolean hasBuildBasicReadPermission() {
        if (buildFacade.hasBasicReadPermissionForAllBuilds()) {
            log.debug("hasBuildBasicReadPermission - Returning true");
            return true;
        }

        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!isAuthenticated(authentication)) {
            log.debug("hasBuildBasicReadPermission - Returning false due to unauthenticated user");
            return false;
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("hasBuildBasicReadPermission - Returning false due to null principal");
            return false;
        }

        List<BuildPermissionTarget> buildPermissionTargets = accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.BUILD, Action.READ, true)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryBuildAcl)
                .map(BuildAcl.class::cast)
                .map(Acl::getPermissionTarget)
                .toList();
        log.debug("buildPermissionTargets = {}", buildPermissionTargets);
        return !buildPermissionTargets.isEmpty();
    }

    /**
     * Only a null Authentication yields an empty list here, rather than the isAuthenticated test
     * used by the other checks. Effective admins, judged from the user descriptor, get the targets
     * of getAllRepoAcls(permission). Other callers get the principal's REPO targets for the mapped
     * action with the fourth argument set to true.
     */
    @Override
    public List<RepoPermissionTarget> getRepoPermissionTargets(ArtifactoryPermission permission) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication == null) {
            log.debug("getRepoPermissionTargets - Returning empty list due to null authentication");
            return Collections.emptyList();
        }

        // getSimpleUser is called on a non-null authentication, and the descriptor's
        // isEffectiveAdmin flag chooses the admin path.
        UserInfo userInfo = getSimpleUser(authentication).getDescriptor();
        if (userInfo.isEffectiveAdmin()) {
            log.debug("getRepoPermissionTargets - admin user, returning all repo permission targets");
            return getAllRepoAcls(permission).stream()
                    .map(RepoAcl::getPermissionTarget)
                    .toList();
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("getRepoPermissionTargets - Returning empty list due to null principal");
            return Collections.emptyList();
        }

        log.debug("getRepoPermissionTargets - permission = {}", permission);
        return accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.REPO,
                        toAction(permission), true)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryRepoAcl)
                .map(RepoAcl.class::cast)
                .map(Acl::getPermissionTarget)
                .toList();
    }

    /**
     * Effective admins get the admin score without any permission lookup. Everyone else is scored
     * from their READ targets.
     */
    public PermissionHeuristicScore getStrongestReadPermissionTarget(String repoKey) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        SimpleUser simpleUser = getSimpleUser(authentication);
        if (simpleUser.isEffectiveAdmin()) {
            log.debug("The user is admin, returning admin permission heuristic score");
            return PermissionHeuristicScore.admin;
        }

        return getPermissionHeuristicScore(repoKey);
    }

    /**
     * Starts at readNotAllowed and, for each READ target covering the repo, folds the current best
     * through adjustScoreIfNeeded in list order. The result is whatever that folding leaves after
     * all matching targets. For example, with repoKey "libs", targets with keys {"libs"} and
     * {"ANY"} are both applied, while a target with keys {"other"} is skipped.
     */
    private PermissionHeuristicScore getPermissionHeuristicScore(String repoKey) {
        PermissionHeuristicScore bestScore = PermissionHeuristicScore.readNotAllowed;
        List<RepoPermissionTarget> repoPermissionTargets = getRepoPermissionTargets(ArtifactoryPermission.READ);
        log.debug("repoPermissionTargets = {}", repoPermissionTargets);
        for (var pt : repoPermissionTargets) {
            Set<String> repoKeys = pt.getRepoKeys();
            log.trace("pt = {}, repoKeys = {}", pt, repoKeys);
            // Coverage is exact string membership in the target's key set: the literal "ANY", the
            // literal "ANY LOCAL", or the repoKey itself.
            if (repoKeys.contains("ANY") || repoKeys.contains("ANY LOCAL") || repoKeys.contains(repoKey)) {
                bestScore = adjustScoreIfNeeded(pt, bestScore);
            }
        }
        log.debug("Best score for repo '{}': {}", repoKey, bestScore);
        return bestScore;
    }

    /**
     * Reads through grpcPermissions with no principal, so it returns every REPO permission
     * regardless of the caller. This method itself performs no authorization check.
     */
    @Override
    public List<RepoAcl> getAllRepoAcls() {
        // Get all repo permissions without any filters.
        return accessService.getAccessClient()
                .grpcPermissions()
                .findPermissionsByResourceType(ResourceType.REPO)
                .stream()
                .map(AclMapper::toArtifactoryRepoAcl)
                .map(RepoAcl.class::cast)
                .toList();
    }

    /**
     * Admins, as judged by securityService, get every repo ACL. Other callers get whole RepoAcl
     * objects, not just targets, for their principal and the mapped action.
     */
    public List<RepoAcl> getAllRepoAcls(ArtifactoryPermission permission) {
        // Admin shortcut
        if (securityService.isAdmin()) {
            log.debug("getAllRepoAcls - admin user, returning all repo ACLs");
            return getAllRepoAcls();
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("getAllRepoAcls - Returning empty list due to null principal");
            return Collections.emptyList();
        }

        // Principal & Action filter.
        log.debug("getAllRepoAcls - permission = {}", permission);
        return accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.REPO,
                        toAction(permission), true)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryRepoAcl)
                .map(RepoAcl.class::cast)
                .toList();
    }

    /**
     * The admin path calls getAllBuildAcls(false), so admins also receive internal build ACLs.
     */
    public List<BuildAcl> getAllBuildAcls(ArtifactoryPermission permission) {
        // Admin shortcut
        if (securityService.isAdmin()) {
            log.debug("getAllBuildAcls - admin user, returning all build ACLs");
            return getAllBuildAcls(false);
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("getAllBuildAcls - Returning empty list due to null principal");
            return Collections.emptyList();
        }

        // Principal & Action filter.
        log.debug("getAllBuildAcls - permission = {}", permission);
        return accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.BUILD,
                        toAction(permission), true)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryBuildAcl)
                .map(BuildAcl.class::cast)
                .toList();
    }

    /**
     * With excludeInternal true, ACLs rejected by isNotInternalAcl are dropped. With false, the
     * acl -> true predicate keeps everything.
     */
    @Override
    public List<BuildAcl> getAllBuildAcls(boolean excludeInternal) {
        // Get all build permissions, optionally without internal ones.
        return accessService.getAccessClient()
                .grpcPermissions()
                .findPermissionsByResourceType(ResourceType.BUILD)
                .stream()
                .map(AclMapper::toArtifactoryBuildAcl)
                .map(BuildAcl.class::cast)
                .filter(excludeInternal ? this::isNotInternalAcl : acl -> true)
                .toList();
    }

    /**
     * Entitlement is checked before the admin shortcut, so unlike hasReleaseBundlePermission even
     * admins get an empty list when not entitled. The admin path passes true, which repeats an
     * entitlement check already known to pass.
     */
    public List<ReleaseBundleAcl> getAllReleaseBundleAcls(ArtifactoryPermission permission) {
        if (!addons.isEntitled(EntitlementType.RELEASE_BUNDLES_READ)) {
            log.debug("getAllReleaseBundleAcls - not entitled, returning empty list");
            return Collections.emptyList();
        }

        // Admin shortcut
        if (securityService.isAdmin()) {
            log.debug("getAllReleaseBundleAcls - admin user, returning all release bundle ACLs");
            return getAllReleaseBundleAcls(true);
        }

        AccessPrincipal principal = createAccessPrincipal();
        if (principal == null) {
            log.debug("getAllReleaseBundleAcls - Returning empty list due to null principal");
            return Collections.emptyList();
        }

        // Principal & Action filter.
        log.debug("getAllReleaseBundleAcls - permission = {}", permission);
        return accessService.getAccessClient()
                .permissions()
                .findPrincipalPermissionsByResourceTypeAndAction(principal, ResourceType.RELEASE_BUNDLE,
                        toAction(permission), true)
                .getPermissions()
                .stream()
                .map(AclMapper::toArtifactoryReleaseBundleAcl)
                .map(ReleaseBundleAcl.class::cast)
                .toList();
    }

    /**
     * With getByLicense false, entitlement is skipped and every release bundle permission is
     * returned unfiltered.
     */
    @Override
    public List<ReleaseBundleAcl> getAllReleaseBundleAcls(boolean getByLicense) {
        if (getByLicense && !addons.isEntitled(EntitlementType.RELEASE_BUNDLES_READ)) {
            log.debug("getAllReleaseBundleAcls - not entitled, returning empty list");
            return Collections.emptyList();
        }

        // Get all release bundle permissions without any filters.
        return accessService.getAccessClient()
                .grpcPermissions()
                .findPermissionsByResourceType(ResourceType.RELEASE_BUNDLE)
                .stream()
                .map(AclMapper::toArtifactoryReleaseBundleAcl)
                .map(ReleaseBundleAcl.class::cast)
                .toList();
    }

    /**
     * The steps run in a fixed order. assertAdmin runs first, so non-admins fail before any
     * validation. The name is validated next, then the ACL is adapted and cleaned and persisted.
     * Interceptors are told last and receive the adapted ACL. If any earlier step throws,
     * onPermissionsAdd is never called.
     */
    public void createAcl(Acl acl) {
        assertAdmin();
        validatePermissionNameExists(acl.getPermissionTarget().getName());
        MutableAcl<? extends PermissionTarget> compatibleAcl = createAclAdapter(acl);
        cleanupAclInfo(compatibleAcl);
        createAclInternal(compatibleAcl);
        interceptors.onPermissionsAdd(compatibleAcl);
    }

    /**
     * Interceptors are notified only after the internal delete returns, and they receive the
     * caller's original acl rather than an adapted copy.
     */
    public void deleteAcl(Acl acl) {
        deleteAclInternal(acl);
        interceptors.onPermissionsDelete(acl);
    }

    /**
     * The effective-admin flag is taken from securityService for the current caller.
     */
    public void updateAcl(Acl acl) {
        updateAcl(acl, securityService.isAdmin());
    }

    /**
     * Internal ACLs are ignored silently: no exception is thrown and no interceptor is called.
     * Non-admins must pass validateUnmodifiedPermissionTarget, and admins skip it. After that, the
     * same adapt, clean, persist and notify order as createAcl applies.
     */
    @Override
    public void updateAcl(Acl acl, boolean effectiveAdmin) {
        // Internal ACLs are never updated.
        if (isInternalAcl(acl)) {
            return;
        }

        if (!effectiveAdmin) {
            validateUnmodifiedPermissionTarget(acl.getPermissionTarget());
        }

        MutableAcl<? extends PermissionTarget> compatibleAcl = createAclAdapter(acl);
        cleanupAclInfo(compatibleAcl);
        updateAclInternal(compatibleAcl);
        interceptors.onPermissionsUpdate(compatibleAcl);
    }

    /**
     * Looks up the permission by resource type and display name. It returns null when nothing
     * matches, so callers must null-check.
     */
    @Override
    public RepoAcl getRepoAcl(String permTargetName) {
        return accessService.getAccessClient()
                .permissions()
                .findByResourceTypeAndDisplayName(ResourceType.REPO, permTargetName)
                .map(AclMapper::toArtifactoryRepoAcl)
                .map(RepoAcl.class::cast)
                .orElse(null);
    }

    /**
     * Same lookup as getRepoAcl for the BUILD resource type, also returning null when absent.
     */
    @Override
    public BuildAcl getBuildAcl(String permTargetName) {
        return accessService.getAccessClient()
                .permissions()
                .findByResourceTypeAndDisplayName(ResourceType.BUILD, permTargetName)
                .map(AclMapper::toArtifactoryBuildAcl)
                .map(BuildAcl.class::cast)
                .orElse(null);
    }

    /**
     * Same lookup for RELEASE_BUNDLE, also returning null when absent.
     */
    @Override
    public ReleaseBundleAcl getReleaseBundleAcl(String permTargetName) {
        return accessService.getAccessClient()
                .permissions()
                .findByResourceTypeAndDisplayName(ResourceType.RELEASE_BUNDLE, permTargetName)
                .map(AclMapper::toArtifactoryReleaseBundleAcl)
                .map(ReleaseBundleAcl.class::cast)
                .orElse(null);
    }

    /**
     * Returns without effect in this implementation.
     */
    @Override
    public void removeAllUserAces(final String username) {
        // No-op when permissions managed via Access.
    }

    /**
     * Returns without effect in this implementation.
     */
    @Override
    public void removeAllGroupAces(final String groupName) {
        // No-op when permissions managed via Access.
    }

    /**
     * The steps run in order. Internal metadata paths are granted to everyone, even before the
     * token check. Project-scoped tokens are denied. A v1 release-bundle repo without entitlement
     * is denied. Otherwise a principal is built from the supplied userInfo, not from the current
     * authentication, and cachedAuth decides on a scope built with the v2 action.
     */
    @Override
    <T extends RepoPermissionTarget> boolean isGranted(final RepoPath repoPath, final ArtifactoryPermission permission,
                                                       final UserInfo userInfo) {
        if (InternalMetadataChecker.isInternalMetadata(repoPath.getPath())) {
            log.trace("Internal metadata of repo '{}' is accessible to all", repoPath.getRepoKey());
            return true;
        }
        if (isProjectScopeToken()) {
            log.debug("isGranted - Returning false due to project scope token");
            return false;
        }
        if (isReleaseBundleV1NotEntitled(repoPath)) {
            log.debug("isGranted - Returning false due to release bundle v1 repo and not entitled");
            return false;
        }

        // Uses the overload taking UserInfo, so the same groups-only and fallback rules apply as
        // for the current caller.
        AccessPrincipal principal = createAccessPrincipal(userInfo);
        if (principal == null) {
            log.debug("isGranted - Returning false due to null principal");
            return false;
        }

        org.jfrog.access.common.v2.Action action = toPermissionScopeAction(permission);
        final PermissionScope scope = createArtifactPermissionScope(repoPath, action);
        log.debug("isGranted - repoPath = {}, permission = {}, action = {}", repoPath, permission, action);
        return accessService.getAccessClient()
                .cachedAuth()
                .principalCanDo(principal, scope, true);
    }

    /**
     * Builds a principal with a null user and a single group name, and passes it to the same
     * cached scope check. Unlike the user variant, there is no project-scope-token step here.
     */
    @Override
    <T extends RepoPermissionTarget> boolean isGranted(final RepoPath repoPath,
                                                       final ArtifactoryPermission permission,
                                                       final GroupInfo groupInfo) {
        if (InternalMetadataChecker.isInternalMetadata(repoPath.getPath())) {
            log.trace("Internal metadata of repo '{}' is accessible to all", repoPath.getRepoKey());
            return true;
        }
        if (isReleaseBundleV1NotEntitled(repoPath)) {
            log.debug("isGranted - Returning false due to release bundle v1 repo and not entitled");
            return false;
        }

        String groupName = groupInfo.getGroupName();
        AccessPrincipal principal = AccessPrincipalImpl.create(null, List.of(groupName));

        org.jfrog.access.common.v2.Action action = toPermissionScopeAction(permission);
        final PermissionScope scope = createArtifactPermissionScope(repoPath, action);
        log.debug("isGranted - repoPath = {}, permission = {}, groupName = {}, action = {}",
                repoPath, permission, groupName, action);
        return accessService.getAccessClient()
                .cachedAuth()
                .principalCanDo(principal, scope, true);
    }

    /**
     * True only when the key is a v1 release-bundle repo and the RELEASE_BUNDLES_READ entitlement
     * is missing.
     */
    private boolean isReleaseBundleV1NotEntitled(RepoPath repoPath) {
        return isReleaseBundlesRepoV1(repoPath.getRepoKey()) &&
                !addons.isEntitled(EntitlementType.RELEASE_BUNDLES_READ);
    }

    /**
     * Delegates to the base token check with the flag set to true.
     */
    @Override
    public boolean isGrantedByAccessToken(final PermissionScope permissionScope) {
        return checkPermissionWithAccessToken(permissionScope, true);
    }

    public boolean principalCanDo(@NonNull final PermissionScope permissionScope) {
        return checkPermissionWithAccessToken(permissionScope, true);
    }

    /**
     * Wraps createAccessPrincipal, so an unresolvable caller becomes Optional.empty.
     */
    @Override
    protected Optional<AccessPrincipal> getSynthesizedAccessPrincipal() {
        return Optional.ofNullable(createAccessPrincipal());
    }

    /**
     * Only an authenticated SimpleUser principal produces an AccessPrincipal. Anonymous callers
     * and other principal types get null, which every caller in this class treats as a denial or
     * an empty list.
     */
    @Nullable
    private AccessPrincipal createAccessPrincipal() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (isAuthenticated(authentication) && authentication.getPrincipal() instanceof SimpleUser) {
            UserInfo userInfo = getSimpleUser(authentication).getDescriptor();
            return createAccessPrincipal(userInfo);
        }

        log.trace("Cannot create AccessPrincipal. Current authentication principal is not a SimpleUser. Returning null");
        return null;
    }

    /**
     * Create an AccessPrincipal either with groups only or with the resolved user.
     */
    @Nullable
    private AccessPrincipal createAccessPrincipal(UserInfo userInfo) {
        // Group names are collected up front because both groups-only branches below need them.
        List<String> groups = userInfo.getGroups()
                .stream()
                .map(UserGroupInfo::getGroupName)
                .toList();
        log.trace("groups = {}", groups);

        // Groups-only AccessPrincipal when the token applies group permissions and is not an identity token.
        if (isTokenScopeOnGroupsOnly(userInfo)) {
            // The user is null and only the token's groups are sent, so no username lookup
            // happens.
            return AccessPrincipalImpl.create(null, groups);
        }

        String username = userInfo.getUsername();
        log.trace("username = {}", username);
        // Resolves the user through the cached-users client, and an empty Optional becomes null.
        User user = accessService.getAccessClient().cachedUsers().findUserByUsername(username, true)
                .orElse(null);
        // For an unresolved user, groups ["devs", "qa"] give a groups-only principal with 2
        // groups, while an empty group list gives null.
        if (user == null) {
            if (groups.isEmpty()) {
                // Neither user nor groups; cannot determine permissions.
                log.warn(LogThrottleMarker.getInstance(),
                        "createAccessPrincipal: degraded principal, returning null. Access did not resolve " +
                                "username='{}' and no token-scope groups present. Subsequent permission checks for this " +
                                "caller will fail-closed in this impl.",
                        username);
                return null;
            } else {
                // Fallback to groups only AccessPrincipal on empty user result.
                log.warn(LogThrottleMarker.getInstance(),
                        "createAccessPrincipal: degraded principal, building groups-only. Access did not resolve " +
                                "username='{}'; falling back to {} group(s) from authentication.",
                        username, groups.size());
                return AccessPrincipalImpl.create(null, groups);
            }
        }

        // A resolved user is sent with an empty group list, so the groups gathered above are used
        // only on the groups-only paths.
        return AccessPrincipalImpl.create(user, Collections.emptyList());
    }

    /**
     * Groups-only applies when permissions are applied through groups and the token is not an
     * identity token. Both conditions must hold.
     */
    private boolean isTokenScopeOnGroupsOnly(UserInfo userInfo) {
        return userInfo.isAppliedPermissionsGroups() && !userInfo.isIdentity();
    }

    /**
     * The switch expression has no default, so adding a constant to ArtifactoryPermission fails
     * compilation until it gets a case. Most names map one to one, with MANAGED_XRAY_META becoming
     * MANAGE_XRAY_MD.
     */
    @VisibleForTesting
    Action toAction(ArtifactoryPermission artifactoryPermission) {
        return switch (artifactoryPermission) {
            case READ -> Action.READ;
            case DEPLOY -> Action.DEPLOY;
            case ANNOTATE -> Action.ANNOTATE;
            case DELETE -> Action.DELETE;
            case MANAGE -> Action.MANAGE;
            case MANAGED_XRAY_META -> Action.MANAGE_XRAY_MD;
            case DISTRIBUTE -> Action.DISTRIBUTE;
        };
    }

    /**
     * The v2 names used for PermissionScope checks differ from the v1 names: DEPLOY becomes WRITE,
     * MANAGED_XRAY_META becomes SCAN and DISTRIBUTE becomes EXECUTE.
     */
    @VisibleForTesting
    org.jfrog.access.common.v2.Action toPermissionScopeAction(ArtifactoryPermission artifactoryPermission) {
        return switch (artifactoryPermission) {
            case READ -> org.jfrog.access.common.v2.Action.READ;
            case DEPLOY -> org.jfrog.access.common.v2.Action.WRITE;
            case ANNOTATE -> org.jfrog.access.common.v2.Action.ANNOTATE;
            case DELETE -> org.jfrog.access.common.v2.Action.DELETE;
            case MANAGE -> org.jfrog.access.common.v2.Action.MANAGE;
            case MANAGED_XRAY_META -> org.jfrog.access.common.v2.Action.SCAN;
            case DISTRIBUTE -> org.jfrog.access.common.v2.Action.EXECUTE;
        };
    }

    /**
     * Classification order matters. The tests run build-info, release bundle, local (including
     * federated), remote, then a plain artifact scope. A key matching more than one test gets the
     * first match.
     */
    private PermissionScope createArtifactPermissionScope(RepoPath repoPath,
                                                          org.jfrog.access.common.v2.Action action) {
        String repoKey = repoPath.getRepoKey();
        if (isBuildInfoRepo(repoKey)) {
            // Only the build-info branch rewrites the path, through getPathToCheckPermissionFor.
            // The other branches pass repoPath unchanged.
            RepoPath buildRepoPath = RepoPathFactory.create(repoKey, getPathToCheckPermissionFor(repoPath));
            PermissionScope scope = createPermissionScope(PermissionScopeResourceType.BUILD, buildRepoPath, action);
            log.debug("Created build permission scope: {}", scope);
            return scope;
        } else if (isReleaseBundleRepo(repoKey)) {
            PermissionScope scope = createPermissionScope(PermissionScopeResourceType.RELEASE_BUNDLE, repoPath, action);
            log.debug("Created release bundle permission scope: {}", scope);
            return scope;
        } else if (isLocal(repoKey)) {
            PermissionScope scope = createPermissionScope(PermissionScopeResourceType.ARTIFACT, repoPath, action,
                    REPO_TYPE_LOCAL_ATTRS);
            log.debug("Created artifact permission scope for local repo: {}", scope);
            return scope;
        } else if (isRemote(repoKey)) {
            PermissionScope scope = createPermissionScope(PermissionScopeResourceType.ARTIFACT, repoPath, action,
                    REPO_TYPE_REMOTE_ATTRS);
            log.debug("Created artifact permission scope for remote repo: {}", scope);
            return scope;
        } else {
            // An unclassified repo gets an artifact scope with no repoType attribute.
            log.trace("Could not determine if the repository '{}' is local or remote", repoKey);
            PermissionScope scope = createPermissionScope(PermissionScopeResourceType.ARTIFACT, repoPath, action);
            log.debug("Created artifact permission scope for repo of unknown type: {}", scope);
            return scope;
        }
    }

    /**
     * A key of type LOCAL or FEDERATED counts as local and receives the "local" repoType
     * attribute.
     */
    private boolean isLocal(String repoKey) {
        // Federated repos count as local as well.
        return repositoryService.existsByType(RepoDetailsType.LOCAL, repoKey) ||
                repositoryService.existsByType(RepoDetailsType.FEDERATED, repoKey);
    }

    /**
     * Checks both the key as transformed by RepoPathUtils.removeDashCache and the raw key. Either
     * one existing as a REMOTE repo counts as remote.
     */
    private boolean isRemote(String repoKey) {
        return repositoryService.existsByType(RepoDetailsType.REMOTE, RepoPathUtils.removeDashCache(repoKey)) ||
                repositoryService.existsByType(RepoDetailsType.REMOTE, repoKey);
    }
}
