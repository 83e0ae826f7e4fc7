/*
 * Decides whether the current caller, a given user or a given group may read, annotate, delete,
 * deploy or manage a repository path, and creates, updates and deletes ACLs through the access
 * service's permissions client. Checks for the current caller pass through
 * hasPermission(resourceType, repoPath, permission). It sends reserved system repository keys to
 * their own rules, grants admins, and otherwise falls back to isGranted, which tries the user's
 * ACLs, path-bound token scopes, signed URLs and resource-scoped tokens in turn. Subclasses supply
 * ACL storage and matching through the abstract isGranted, getAll*Acls and get*Acl methods. The
 * access principal resolved for a token is kept as a request attribute so later checks in the same
 * request can reuse it.
 */
package org.talleto.security;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jfrog.build.acl.bridge.BuildFacade;
import com.jfrog.build.acl.model.BuildRepoPath;
import com.jfrog.build.acl.util.BuildInfoUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.PermissionHeuristicScore;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.entitlement.EntitlementType;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.model.security.MutableRepoAclImpl;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.cache.expirable.InternalMetadataChecker;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.RequestThreadLocal;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.access.ArtifactoryRepoPathScopeToken;
import org.talleto.security.interceptor.SecurityConfigurationChangesInterceptors;
import org.talleto.security.permissionscope.PermissionScopeToken;
import org.talleto.security.signature.SignedUrlAuthenticationToken;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.security.service.access.AclMapper;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.util.AlreadyExistsException;
import org.talleto.util.CollectionUtils;
import org.talleto.util.PathMatcher;
import org.talleto.util.RepoPathUtils;
import org.talleto.util.bundles.BundleConfigurationUtil;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.client.auth.LoginResult;
import org.jfrog.access.client.permission.PermissionsClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.v2.Action;
import org.jfrog.access.token.JwtAccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

/**
 * Holds the injected collaborators used by every check. Concrete subclasses decide how ACLs are
 * stored and matched, while this class owns the routing, token, signed-URL and trash can logic.
 */
@Slf4j
public abstract class AuthorizationServiceBase {

    /**
     * Request attribute name under which the resolved AccessPrincipal is stored.
     * fetchAndSetAccessPrincipal and getCurrentAccessPrincipal write it and
     * getAccessPrincipalFromRequest reads it, so later lookups in the same request can skip the
     * login call.
     */
    static final String ACCESS_PRINCIPAL_ATTRIBUTE = "access_principal";

    /**
     * Package-visible collaborators filled in by the autowired setters below. They stay null until
     * injection has run, so no check may be called before that.
     */
    AddonsManager addons;
    AccessService accessService;
    SecurityService securityService;
    InternalRepositoryService repositoryService;
    ProjectsService projectsService;
    BuildFacade buildFacade;
    UserGroupStoreService userGroupStoreService;
    SecurityConfigurationChangesInterceptors interceptors;

    /**
     * Setter injection: each setter only stores its argument in the matching field.
     */
    @Autowired
    public void setAddons(AddonsManager addons) {
        this.addons = addons;
    }

    @Autowired
    public void setAccessService(AccessService accessService) {
        this.accessService = accessService;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Autowired
    public void setRepositoryService(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Autowired
    public void setProjectsService(ProjectsService projectsService) {
        this.projectsService = projectsService;
    }

    @Autowired
    public void setBuildFacade(BuildFacade buildFacade) {
        this.buildFacade = buildFacade;
    }

    @Autowired
    public void setUserGroupStoreService(UserGroupStoreService userGroupStoreService) {
        this.userGroupStoreService = userGroupStoreService;
    }

    @Autowired
    public void setInterceptors(SecurityConfigurationChangesInterceptors interceptors) {
        this.interceptors = interceptors;
    }

    /**
     * The canX(RepoPath) forms check the current caller from the security context. The UserInfo
     * forms wrap the user in a SimpleUser, and the GroupInfo forms check the group alone, each for
     * the permission the method names.
     */
    public boolean canRead(RepoPath repoPath) {
        return hasPermission(PermissionScopeResourceType.ARTIFACT, repoPath, ArtifactoryPermission.READ);
    }

    public boolean canRead(UserInfo user, RepoPath path) {
        return hasPermission(new SimpleUser(user), path, ArtifactoryPermission.READ);
    }

    public boolean canRead(GroupInfo group, RepoPath path) {
        return hasPermission(group, path, ArtifactoryPermission.READ);
    }

    public boolean canAnnotate(RepoPath repoPath) {
        return hasPermission(PermissionScopeResourceType.ARTIFACT, repoPath, ArtifactoryPermission.ANNOTATE);
    }

    public boolean canAnnotate(UserInfo user, RepoPath path) {
        return hasPermission(new SimpleUser(user), path, ArtifactoryPermission.ANNOTATE);
    }

    public boolean canAnnotate(GroupInfo group, RepoPath path) {
        return hasPermission(group, path, ArtifactoryPermission.ANNOTATE);
    }

    public boolean canDelete(RepoPath repoPath) {
        return hasPermission(PermissionScopeResourceType.ARTIFACT, repoPath, ArtifactoryPermission.DELETE);
    }

    public boolean canDelete(UserInfo user, RepoPath path) {
        return hasPermission(new SimpleUser(user), path, ArtifactoryPermission.DELETE);
    }

    public boolean canDelete(GroupInfo group, RepoPath path) {
        return hasPermission(group, path, ArtifactoryPermission.DELETE);
    }

    public boolean canDeploy(RepoPath repoPath) {
        return hasPermission(PermissionScopeResourceType.ARTIFACT, repoPath, ArtifactoryPermission.DEPLOY);
    }

    public boolean canDeploy(UserInfo user, RepoPath path) {
        return hasPermission(new SimpleUser(user), path, ArtifactoryPermission.DEPLOY);
    }

    public boolean canDeploy(GroupInfo group, RepoPath path) {
        return hasPermission(group, path, ArtifactoryPermission.DEPLOY);
    }

    public boolean canManage(RepoPath repoPath) {
        return hasPermission(PermissionScopeResourceType.ARTIFACT, repoPath, ArtifactoryPermission.MANAGE);
    }

    public boolean canManage(UserInfo user, RepoPath path) {
        return hasPermission(new SimpleUser(user), path, ArtifactoryPermission.MANAGE);
    }

    public boolean canManage(GroupInfo group, RepoPath path) {
        return hasPermission(group, path, ArtifactoryPermission.MANAGE);
    }

    /**
     * Same as hasPermission(permission, false), so internal project-specific permissions still
     * count.
     */
    public boolean hasPermission(ArtifactoryPermission permission) {
        return hasPermission(permission, false);
    }

    /**
     * Answers whether the caller holds the permission on anything at all. It checks repositories,
     * then builds, then release bundles, and stops at the first that grants.
     */
    public boolean hasPermission(ArtifactoryPermission permission, boolean excludeInternalProjectSpecific) {
        // Check if we have permission on any repository.
        if (hasRepoPermission(permission, excludeInternalProjectSpecific)) {
            return true;
        }

        // Check if we have permission on any build.
        if (hasBuildPermission(null, permission, excludeInternalProjectSpecific)) {
            return true;
        }

        // Check if we have permission on any release bundle.
        return hasReleaseBundlePermission(permission, excludeInternalProjectSpecific);
    }

    public boolean hasRepoPermission(ArtifactoryPermission permission) {
        return hasRepoPermission(permission, false);
    }

    /**
     * Subclasses decide how repository ACLs are searched for any grant of the permission.
     */
    public abstract boolean hasRepoPermission(ArtifactoryPermission permission, boolean excludeInternalProjectSpecific);

    public boolean hasBuildPermission(@Nullable String buildRepo, ArtifactoryPermission permission) {
        return hasBuildPermission(buildRepo, permission, false);
    }

    public abstract boolean hasBuildPermission(@Nullable String buildRepo, ArtifactoryPermission permission,
            boolean excludeInternalProjectSpecific);

    public boolean hasReleaseBundlePermission(ArtifactoryPermission permission) {
        return hasReleaseBundlePermission(permission, false);
    }

    /**
     * Delegates with checkRepositories set to true.
     */
    public boolean hasReleaseBundlePermission(ArtifactoryPermission permission, boolean excludeInternalProjectSpecific) {
        return hasReleaseBundlePermission(permission, excludeInternalProjectSpecific, true);
    }

    public abstract boolean hasReleaseBundlePermission(ArtifactoryPermission permission,
            boolean excludeInternalProjectSpecific, boolean checkRepositories);

    /**
     * The order of steps matters. Authentication is checked first, then each reserved system
     * repository key gets its own rule before the admin shortcut, so even admins are bound by
     * those rules. For example, an admin who is not the system user is refused DEPLOY on the log
     * repository unless the token holds the internal log-shipping write scope. After the admin
     * check come the pipe-info, anonymous, trash can and regular ACL checks.
     */
    public boolean hasPermission(PermissionScopeResourceType resourceType, RepoPath repoPath,
            ArtifactoryPermission permission) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        String repoKey = repoPath.getRepoKey();

        // Anonymous users also go through here in reaction to anonymous authentication
        // requests, so skip for not-real authentications.
        if (!isAuthenticated(authentication)) {
            log.trace("Not authenticated for {}", repoPath);
            return false;
        }

        // The in-transit repository is admin-only for READ. Other permissions on it fall through
        // to the checks below.
        if (repoKey.equals("_intransit") && ArtifactoryPermission.READ.equals(permission)) {
            boolean admin = isAdmin(authentication);
            log.trace("Access for: '{}' repo read (admin only): {}", "_intransit", admin);
            return admin;
        }

        // Each reserved key returns at once, so none of these repositories ever reaches the
        // ACL-based isGranted path.
        if (repoKey.equals("jfrog-logs")) {
            return isLogShippingAllowed(permission);
        }

        if (repoKey.equals("jfrog-usage-logs")) {
            return isUsageRepoAllowed(permission);
        }

        // The full-sync and grid-info keys ignore the requested permission and admit only the
        // system user name.
        if (repoKey.equals("jfrog-full-sync-info")) {
            return isFullSyncRepoAllowed();
        }

        if ("jfrog-grid-info".equals(repoKey)) {
            return isGridInfoRepoAllowed();
        }

        if ("jfrog-support-bundle".equals(repoKey)) {
            return isSupportBundleRepoAllowed(permission);
        }

        // Policy reports are admin-only for every permission, unlike the in-transit rule, which
        // applies only to READ.
        if ("jfrog-policy-reports-local".equals(repoKey)) {
            boolean admin = isAdmin(authentication);
            log.trace("Access for: '{}' repo (admin only): {}", "jfrog-policy-reports-local", admin);
            return admin;
        }

        // From here on, any caller whose principal is an effective admin gets every permission on
        // every remaining repository.
        if (isAdmin(authentication)) {
            log.trace("Granting full access for: '{}' to admin/project admin", repoPath);
            return true;
        }

        // Repositories of the PipeInfo package type are open only to admins of the project that
        // owns the repository. Global admins have already returned above.
        if (isPipeInfoRepo(repoKey) && !isProjectAdmin(repoPath, authentication)) {
            log.trace("Access for: '{}' repo of type: '{}' is denied (only visible for admin users)", repoKey, RepoType.PipeInfo);
            return false;
        }

        // Anonymous callers are refused before any ACL lookup when anonymous access is disabled.
        if (securityService.isAnonymous() && !securityService.isAnonAccessEnabled()) {
            log.trace("Access for: '{}' is denied to 'anonymous' user. Anonymous access is disabled.", repoPath);
            return false;
        }

        // Non-admin access to the trash can is decided by the trash can rules.
        if (RepoPathUtils.isTrash(repoPath) && !securityService.isAdmin()) {
            // Trash can paths return here, so they never take the regular isGranted path below for
            // non-admins.
            return isGrantedOnTrashcan(resourceType, repoPath, permission, authentication);
        }

        // A check for regular (not trash can) repo permissions.
        boolean granted = isGranted(resourceType, repoPath, permission, authentication);
        log.trace("Access to {} for {}: {}", permission, repoPath, granted ? "Granted" : "Denied");
        return granted;
    }

    /**
     * Checks an explicit user rather than the caller. Effective admins pass, anonymous is blocked
     * when anonymous access is off, and paths flagged as internal metadata are allowed before the
     * ACL check. No Authentication exists here, so token and signed-URL grants do not apply.
     */
    private boolean hasPermission(SimpleUser user, RepoPath repoPath, ArtifactoryPermission permission) {
        if (user.isEffectiveAdmin()) {
            return true;
        }

        if (user.isAnonymous() && !securityService.isAnonAccessEnabled()) {
            return false;
        }

        // get rid of the assertions on $$internal$$ folder
        if (InternalMetadataChecker.isInternalMetadata(repoPath.getPath())) {
            return true;
        }

        return isGranted(repoPath, permission, user.getDescriptor());
    }

    /**
     * Groups with admin privileges pass. Otherwise only the group's own ACL entries decide, with
     * no anonymous or internal-metadata shortcuts.
     */
    private boolean hasPermission(GroupInfo group, RepoPath repoPath, ArtifactoryPermission permission) {
        if (group.isAdminPrivileges()) {
            return true;
        }
        return isGranted(repoPath, permission, group);
    }

    /**
     * Check that the given {@link Authentication} is of an admin user.
     *
     * @param authentication to check for
     * @return true if the given {@link Authentication} is of an admin user otherwise false.
     */
    static boolean isAdmin(Authentication authentication) {
        // Short-circuits on unauthenticated input, so getSimpleUser is never called with a null
        // authentication.
        return isAuthenticated(authentication) && getSimpleUser(authentication).isEffectiveAdmin();
    }

    static boolean isAuthenticated(Authentication authentication) {
        return authentication != null && authentication.isAuthenticated();
    }

    /**
     * The principal is cast without a check, so callers must pass only authentications whose
     * principal is a SimpleUser. Any other principal type throws ClassCastException.
     */
    static SimpleUser getSimpleUser(Authentication authentication) {
        return (SimpleUser) authentication.getPrincipal();
    }

    /**
     * READ and DELETE on the log repository need an admin. DEPLOY, MANAGE and any other permission
     * need the system user name or a token that grants the internal log-shipping write scope.
     */
    private boolean isLogShippingAllowed(ArtifactoryPermission permission) {
        boolean logShippingAllowed;
        if (ArtifactoryPermission.READ.equals(permission) || ArtifactoryPermission.DELETE.equals(permission)) {
            logShippingAllowed = securityService.isAdmin();
            log.trace("Access for: '{}' repo read/delete (admin only): {}", "jfrog-logs", logShippingAllowed);
        } else {
            logShippingAllowed = "_system_".equals(securityService.currentUsername())
                    || isGrantedByAccessToken(PermissionScope.parse("internal:logshipping:w"));
            log.trace("Access for: '{} repo deploy/manage (system or scope only): {}", "jfrog-logs", logShippingAllowed);
        }
        return logShippingAllowed;
    }

    /**
     * The system user passes for every permission. Other callers need the internal usage read
     * scope for READ, and the write scope for every other permission, including DELETE.
     */
    private boolean isUsageRepoAllowed(ArtifactoryPermission permission) {
        boolean systemUser = "_system_".equals(securityService.currentUsername());
        if (ArtifactoryPermission.READ.equals(permission)) {
            systemUser = systemUser || isGrantedByAccessToken(PermissionScope.parse("internal:usage:r"));
            log.trace("Access for: '{}' repo read/delete (system or correct scope): {}", "jfrog-usage-logs", systemUser);
        } else {
            systemUser = systemUser || isGrantedByAccessToken(PermissionScope.parse("internal:usage:w"));
            log.trace("Access for: '{}' repo deploy/manage (system or correct scope): {}", "jfrog-usage-logs", systemUser);
        }
        return systemUser;
    }

    /**
     * Admins get no special treatment here; only the system user name passes.
     */
    private boolean isFullSyncRepoAllowed() {
        boolean fullSyncRepoAllowed = "_system_".equals(securityService.currentUsername());
        log.trace("Access for: '{}' (system only): {}", "jfrog-full-sync-info", fullSyncRepoAllowed);
        return fullSyncRepoAllowed;
    }

    private boolean isGridInfoRepoAllowed() {
        boolean gridInfoRepoAllowed = "_system_".equals(securityService.currentUsername());
        log.trace("Access for: '{}' (system only): {}", "jfrog-grid-info", gridInfoRepoAllowed);
        return gridInfoRepoAllowed;
    }

    /**
     * Without the EDGE_MIXED entitlement, admins are allowed every permission. With it, admins
     * still need the internal write-scope token to DEPLOY, while READ, DELETE and MANAGE stay open
     * to them. Non-admins depend only on the token scopes checked in
     * isInternalSupportBundleAllowed.
     */
    private boolean isSupportBundleRepoAllowed(ArtifactoryPermission permission) {
        boolean supportBundleRepoAllowed;
        if (securityService.isAdmin()) {
            if (!addons.isEntitled(EntitlementType.EDGE_MIXED)) {
                supportBundleRepoAllowed = true;
                log.trace("Access for: '{}' repo granted (admin only) - Not 'Edge Mixed' license", "jfrog-support-bundle");
                return supportBundleRepoAllowed;
            }
            // Allow deploy only with an access token that has the INTERNAL_SUPPORT_BUNDLE_WRITE scope.
            if (ArtifactoryPermission.DEPLOY.equals(permission)) {
                supportBundleRepoAllowed = isInternalSupportBundleAllowed(permission);
                log.trace("Access for: '{}' on Edge (admin can deploy only with token of internal scope): {}",
                        "jfrog-support-bundle", supportBundleRepoAllowed);
                return supportBundleRepoAllowed;
            }
            // Allow other actions to admins on Edge (do not check their token scope).
            supportBundleRepoAllowed = true;
            return supportBundleRepoAllowed;
        }
        // Non admins can only get access to this repo with the relevant internal token scopes.
        supportBundleRepoAllowed = isInternalSupportBundleAllowed(permission);
        log.trace("Access for: '{}' (non admin only with token of internal scope: {}", "jfrog-support-bundle", supportBundleRepoAllowed);

        return supportBundleRepoAllowed;
    }

    /**
     * READ, DEPLOY and DELETE each map to their own internal support-bundle scope. Any other
     * permission, such as MANAGE, is refused without consulting the token.
     */
    private boolean isInternalSupportBundleAllowed(ArtifactoryPermission permission) {
        if (ArtifactoryPermission.READ.equals(permission)) {
            return isGrantedByAccessToken(PermissionScopeToken.INTERNAL_SUPPORT_BUNDLE_READ);
        } else if (ArtifactoryPermission.DEPLOY.equals(permission)) {
            return isGrantedByAccessToken(PermissionScopeToken.INTERNAL_SUPPORT_BUNDLE_WRITE);
        } else {
            return ArtifactoryPermission.DELETE.equals(permission)
                    && isGrantedByAccessToken(PermissionScopeToken.INTERNAL_SUPPORT_BUNDLE_DELETE);
        }
    }

    /**
     * True when a repository with this key exists and has the PipeInfo package type.
     */
    private boolean isPipeInfoRepo(String repoKey) {
        return repositoryService.existsByPackageType(RepoType.PipeInfo, repoKey);
    }

    /**
     * Resolves the project that owns the repository, then asks the projects service whether the
     * caller administers that project.
     */
    private boolean isProjectAdmin(RepoPath repoPath, Authentication authentication) {
        String project = projectsService.getProjectKeyOfRepository(repoPath.getRepoKey());
        return projectsService.isProjectAdmin(project, getSimpleUser(authentication));
    }

    /**
     * READ on the trash root is allowed to anyone who can deploy or manage somewhere. READ below
     * the root counts as a restore and needs deploy or manage on the original location. Other
     * permissions are checked as ordinary grants against the original repository path, and stay
     * denied when no original path can be derived.
     */
    private boolean isGrantedOnTrashcan(PermissionScopeResourceType resourceType, RepoPath repoPath,
            ArtifactoryPermission permission, Authentication authentication) {
        boolean trashCanAccessAllowed = false;
        if (ArtifactoryPermission.READ.equals(permission)) {
            if (repoPath.isRoot()) {
                // User can access trash can if has either Write or Manage permissions on any repository.
                trashCanAccessAllowed = canAccessTrashcan();
                log.trace("Access for: '{}' repo root: {}", "auto-trashcan", trashCanAccessAllowed);
            } else {
                // Allow restore operation if user has write/manage permissions to destination repo path
                trashCanAccessAllowed = canRestoreFromTrashcan(repoPath);
                log.trace("Access for: '{}' restore: {}", "auto-trashcan", trashCanAccessAllowed);
            }
        } else {
            // A null origin leaves trashCanAccessAllowed at its initial false.
            RepoPath originRepoRootPath = RepoPathUtils.getOriginRepoPathForTrash(repoPath);
            if (originRepoRootPath != null) {
                trashCanAccessAllowed = isGranted(resourceType, originRepoRootPath, permission, authentication);
                log.trace("Access for trashcan origin repo root: {}", trashCanAccessAllowed);
            }
        }
        return trashCanAccessAllowed;
    }

    /**
     * Tries four sources in order and stops at the first that grants: the user's ACLs; then, for
     * READ only, a token scope bound to this exact path; then, for READ or DEPLOY, a signed URL;
     * then a resource-scoped access token.
     */
    @VisibleForTesting
    boolean isGranted(PermissionScopeResourceType resourceType, RepoPath repoPath, ArtifactoryPermission permission,
            Authentication authentication) {
        if (isGranted(repoPath, permission, getSimpleUser(authentication).getDescriptor())) {
            log.trace("{} access granted: for {}", permission, repoPath);
            return true;
        }
        // The path-bound token scope can only ever widen READ; other permissions skip this check.
        if (ArtifactoryPermission.READ.equals(permission) && isGrantedByAccessToken(repoPath, authentication)) {
            log.trace("{} access granted: Granted by access token for {}", permission, repoPath);
            return true;
        }
        if ((ArtifactoryPermission.READ == permission || ArtifactoryPermission.DEPLOY == permission)
                && isGrantedBySignedUrl(repoPath, authentication, permission)) {
            log.trace("{} access granted: Granted by signed URL for {}", permission, repoPath);
            return true;
        }
        // This is the last check, and it covers every permission that has a mapped access Action.
        if (isGrantedByResourcePermissionScopedToken(resourceType, repoPath, permission, authentication)) {
            log.trace("{} access granted: Granted by scoped token for {}", permission, repoPath);
            return true;
        }
        return false;
    }

    @VisibleForTesting
    boolean isGrantedBySignedUrl(RepoPath repoPath, Authentication authentication, ArtifactoryPermission permission) {
        // Example: a token bound to repository 'libs' allows READ or DEPLOY on 'libs' and on any
        // key that removeDashCache turns into 'libs', but refuses DELETE. A token with no bound
        // repository allows READ everywhere and nothing else. Non-signed authentications get
        // false.
        if (authentication instanceof SignedUrlAuthenticationToken signedUrlAuthenticationToken) {
            String internalRepoKey = signedUrlAuthenticationToken.getInternalRepo();
            // If no repo key is attached to the token, full read access is granted
            if (internalRepoKey == null) {
                return permission.equals(ArtifactoryPermission.READ);
            }
            // If specific repo access is granted, allow action only for the granted repo
            return (repoPath.getRepoKey().equals(internalRepoKey) ||
                    RepoPathUtils.removeDashCache(repoPath.getRepoKey()).equals(internalRepoKey)) &&
                    (permission.equals(ArtifactoryPermission.READ) || permission.equals(ArtifactoryPermission.DEPLOY));
        }
        return false;
    }

    @VisibleForTesting
    boolean isGrantedByResourcePermissionScopedToken(PermissionScopeResourceType resourceType, RepoPath repoPath,
            ArtifactoryPermission permission, Authentication authentication) {
        // MANAGE has no mapped Action, so it yields null and is never granted by a scoped token.
        // Only AccessTokenAuthentication callers reach the access service.
        Action permissionScopeAction = ArtifactoryPermissionScopeAction.fromArtifactoryPermission(permission);
        if (authentication instanceof AccessTokenAuthentication && permissionScopeAction != null) {
            return isGrantedByAccessToken(createPermissionScope(resourceType, repoPath, permissionScopeAction));
        }
        return false;
    }

    abstract <T extends RepoPermissionTarget> boolean isGranted(RepoPath repoPath, ArtifactoryPermission permission, UserInfo user);

    abstract <T extends RepoPermissionTarget> boolean isGranted(RepoPath repoPath, ArtifactoryPermission permission, GroupInfo group);

    /**
     * Overload that passes no attributes.
     */
    PermissionScope createPermissionScope(PermissionScopeResourceType resourceType, RepoPath repoPath, Action permissionScopeAction) {
        return createPermissionScope(resourceType, repoPath, permissionScopeAction, null);
    }

    /**
     * The key goes through removeDashCache, the same normalisation used for signed URLs and ACL
     * matching. An empty or null path is passed as null rather than as an empty string.
     */
    PermissionScope createPermissionScope(PermissionScopeResourceType resourceType,
            RepoPath repoPath, Action permissionScopeAction, @Nullable Map<String, List<String>> attributes) {
        String repoKey = RepoPathUtils.removeDashCache(repoPath.getRepoKey());
        String path = StringUtils.isNotEmpty(repoPath.getPath()) ? repoPath.getPath() : null;
        return PermissionScope.create(resourceType, repoKey, path, permissionScopeAction, null, attributes);
    }

    public abstract boolean isGrantedByAccessToken(PermissionScope scope);

    /**
     * Return the permission status on this {@link PermissionScope} for the calling user.
     *
     * @param permissionScope - the resources/actions to check.
     * @return true if the calling user can do the permission scope
     */
    boolean checkPermissionWithAccessToken(@NonNull PermissionScope permissionScope, boolean useAdvancedCache) {
        Objects.requireNonNull(permissionScope, "permissionScope is marked non-null but is null");
        Authentication authentication = AuthenticationHelper.getAuthentication();
        AccessPrincipal principal = getPrincipalFromAccessToken(authentication);
        // Returns false rather than throwing when no principal can be resolved, for example for a
        // non-token caller or a failed login.
        if (principal == null) {
            return false;
        }
        // useAdvancedCache is passed straight through to the access client's cached authorisation
        // check.
        return accessService.getAccessClient().cachedAuth().principalCanDo(principal, permissionScope, useAdvancedCache);
    }

    @VisibleForTesting
    boolean isGrantedByAccessToken(RepoPath repoPath, Authentication authentication) {
        if (authentication instanceof AccessTokenAuthentication accessTokenAuthentication) {
            List<String> scope = getScope(accessTokenAuthentication);
            String repoPathChecksum = calculateRepoPathCheckSum(repoPath);
            // anyMatch stops at the first matching scope entry, and an empty scope list gives
            // false.
            return scope.stream().anyMatch(scopeToken -> isGrantedByAccessScopeToken(scopeToken, repoPathChecksum));
        }
        return false;
    }

    private List<String> getScope(AccessTokenAuthentication authentication) {
        return authentication.getAccessToken().getScope();
    }

    /**
     * Example: repository 'libs' with path 'a/b.jar' hashes the string 'libs/a/b.jar'. The key
     * keeps any cache suffix, unlike createPermissionScope.
     */
    private String calculateRepoPathCheckSum(RepoPath repoPath) {
        String repoPathName = repoPath.getRepoKey() + "/" + repoPath.getPath();
        return ChecksumUtils.calculateSha1(new ByteArrayInputStream(repoPathName.getBytes()));
    }

    private boolean isGrantedByAccessScopeToken(String scopeToken, String repoPathChecksum) {
        // Grant permission only for tokens generated by the Artifactory access token scope.
        return ArtifactoryRepoPathScopeToken.accepts(scopeToken) &&
                repoPathChecksum.equals(ArtifactoryRepoPathScopeToken.getPath(scopeToken));
    }

    /**
     * Resolves the principal lazily once per request. The request attribute is checked first, and
     * only on a miss does fetchAndSetAccessPrincipal call the access service and store the result.
     * With no current request, each call logs in again.
     */
    private AccessPrincipal getPrincipalFromAccessToken(Authentication authentication) {
        HttpServletRequest request = RequestThreadLocal.getRequest();
        // Get the already fetched login result from the request if exists
        return getAccessPrincipalFromRequest(request)
                // or make a login request to The Access and return the principal retrieved from there
                .orElseGet(() -> fetchAndSetAccessPrincipal(request, authentication));
    }

    private Optional<AccessPrincipal> getAccessPrincipalFromRequest(HttpServletRequest request) {
        if (request != null) {
            Object attribute = request.getAttribute(ACCESS_PRINCIPAL_ATTRIBUTE);
            if (attribute instanceof AccessPrincipal principal) {
                return Optional.of(principal);
            }
        }

        return Optional.empty();
    }

    private AccessPrincipal fetchAndSetAccessPrincipal(HttpServletRequest request, Authentication authentication) {
        AccessPrincipal principal = getAccessPrincipal(authentication);
        // A null principal is not stored, so a failed login is tried again on the next check in
        // the same request.
        if (request != null && principal != null) {
            // Set the login result on the request to avoid making for additional calls to The Access within the same request
            request.setAttribute(ACCESS_PRINCIPAL_ATTRIBUTE, principal);
        }
        return principal;
    }

    private AccessPrincipal getAccessPrincipal(Authentication authentication) {
        // Only token authentications are exchanged for a principal; every other authentication
        // type yields null. The token value is sent as a bearer authorization header through the
        // access client's cached auth.
        if (authentication instanceof AccessTokenAuthentication accessTokenAuthentication) {
            String bearer = toBearer(accessTokenAuthentication.getAccessToken());
            try {
                LoginResult loginResult = accessService.getAccessClient().cachedAuth().loginByAuthHeader(bearer);
                return (AccessPrincipal) loginResult.getPrincipal();
            } catch (Exception e) {
                // The Access service can fail for bad request, connection error etc.
                // Return null in all cases
                log.warn("Failed to authenticate with access token", e);
                return null;
            }
        }
        return null;
    }

    private String toBearer(JwtAccessToken token) {
        return "Bearer " + token.getTokenValue();
    }

    /**
     * Get the current access principal <br/>
     * Following are the attempts to get the current access principal: <br/>
     * 1. Get the already fetched login result from the current request <br/>
     * 2. Make a login request to The Access and return the principal retrieved from there <br/>
     * 3. Make a principal synthesized from the current user's details
     *
     * @return an optional of the current access principal
     */
    public Optional<AccessPrincipal> getCurrentAccessPrincipal() {
        // Unlike getPrincipalFromAccessToken, this also serves callers without a token by
        // synthesizing a principal. In that case it checks authentication first.
        HttpServletRequest request = RequestThreadLocal.getRequest();
        Optional<AccessPrincipal> fromRequest = getAccessPrincipalFromRequest(request);
        if (fromRequest.isPresent()) {
            // Get the already fetched login result from the request if exists
            log.trace("Access principal already present on request. Returning it.");
            return fromRequest;
        }

        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!isAuthenticated(authentication)) {
            // Non authenticated user
            log.trace("No authentication on current request. Returning empty access principal.");
            return Optional.empty();
        }

        // Token callers never fall back to a synthesized principal, so a failed login gives an
        // empty result.
        if (authentication instanceof AccessTokenAuthentication) {
            // Make a login request to The Access and return the principal retrieved from there
            AccessPrincipal principal = fetchAndSetAccessPrincipal(request, authentication);
            if (principal != null) {
                log.trace("Successfully fetched and set access principal on request");
            }
            return Optional.ofNullable(principal);
        }

        // Make a principal synthesized from the current user's details
        Optional<AccessPrincipal> synthesized = getSynthesizedAccessPrincipal();
        // Without a current request, the synthesized principal is still returned but is not kept,
        // so the next call synthesizes it again.
        if (synthesized.isPresent() && request != null) {
            log.trace("Successfully synthesized access principal and set it on request");
            // Set the access principal on the request to reuse it within the request lifetime
            request.setAttribute(ACCESS_PRINCIPAL_ATTRIBUTE, synthesized.get());
        }

        return synthesized;
    }

    protected abstract Optional<AccessPrincipal> getSynthesizedAccessPrincipal();

    /**
     * Used for READ on the trash root: admins, or anyone who can deploy or manage on at least one
     * repository.
     */
    public boolean canAccessTrashcan() {
        return securityService.isAdmin() || hasRepoPermission(ArtifactoryPermission.DEPLOY)
                || hasRepoPermission(ArtifactoryPermission.MANAGE);
    }

    /**
     * For a trash item whose origin path can be derived, a non-admin needs DEPLOY or MANAGE on
     * that origin. Both are checked through the full hasPermission chain for the current caller,
     * so an origin that cannot be derived gives false.
     */
    public boolean canRestoreFromTrashcan(RepoPath repoPath) {
        if (securityService.isAdmin()) {
            return true;
        }

        // If user has Write or Manage permissions to destination repo path, restore is allowed
        RepoPath originRepoRootPath = RepoPathUtils.getOriginRepoPathForTrash(repoPath);
        return originRepoRootPath != null && (canDeploy(originRepoRootPath) || canManage(originRepoRootPath));
    }

    /**
     * Copies the permission target and replaces the copy's repository keys with the repository
     * service's remote equivalents of any cache keys. The copy is then set back on the same ACL,
     * which is mutated and returned.
     */
    public RepoAcl convertNewAclCachedRepoKeysToRemote(MutableRepoAcl acl) {
        MutableRepoPermissionTarget mutablePermissionTargetInfo = InfoFactoryHolder.get()
                .copyRepoPermissionTarget(acl.getPermissionTarget());
        Set<String> compatibleRepoKeys =
                repositoryService.convertCachedRepoKeysToRemote(mutablePermissionTargetInfo.getRepoKeys());
        mutablePermissionTargetInfo.setRepoKeys(compatibleRepoKeys);
        acl.setPermissionTarget(mutablePermissionTargetInfo);
        return acl;
    }

    /**
     * The path's repository key loses its cache suffix before matching, while the cache flag still
     * chooses between the 'ANY REMOTE' and 'ANY LOCAL' wildcards. An ACL is returned only if it
     * matches both the repository key and its include/exclude patterns.
     */
    public List<RepoAcl> getRepoPathAcls(RepoPath repoPath) {
        LocalRepoDescriptor localRepo = repositoryService.localFederatedOrCachedRepoDescriptorByKey(
                repoPath.getRepoKey());
        boolean isRemoteCache = localRepo.isCache();

        boolean isBuildRepo = isBuildInfoRepo(repoPath.getRepoKey());
        RepoPath repoPathWithoutCacheSuffix = InternalRepoPathFactory.create(
                RepoPathUtils.removeDashCache(repoPath.getRepoKey()), repoPath.getPath());
        return getAllRepoAcls().stream()
                .filter(acl -> isRepoKeyInAcl(acl.getPermissionTarget().getRepoKeys(), repoPathWithoutCacheSuffix,
                        isRemoteCache, isBuildRepo))
                .filter(acl -> isRepoPathInAclPermissions(acl.getPermissionTarget(), repoPathWithoutCacheSuffix))
                .toList();
    }

    /**
     * Turns the build coordinates into the build JSON path inside the normalised build repository.
     * It then returns the build ACLs whose patterns match that path, reading ACLs without the
     * cache and keeping internal ones.
     */
    public List<BuildAcl> getBuildPathAcls(String buildName, String buildNumber, String buildStarted,
            String buildRepo) {
        String finalBuildRepo = buildFacade.normaliseBuildRepoName(buildRepo);
        BuildRepoPath buildRepoPath = BuildInfoUtils.generateBuildJsonRepoPath(buildName, buildNumber, buildStarted,
                finalBuildRepo);
        RepoPath repoPath = RepoPathFactory.create(buildRepoPath);
        return getAllBuildAcls(false).stream()
                .filter(acl -> isRepoPathInAclPermissions(acl.getPermissionTarget(), repoPath))
                .toList();
    }

    /**
     * When excludeInternal is true, ACLs whose access identifier starts with 'INTERNAL_' are
     * dropped before pattern matching.
     */
    public List<BuildAcl> getBuildPathAcls(RepoPath repoPath, boolean excludeInternal) {
        return getAllBuildAcls(false).stream()
                .filter(acl -> !excludeInternal || this.isNotInternalAcl(acl))
                .filter(acl -> isRepoPathInAclPermissions(acl.getPermissionTarget(), repoPath))
                .toList();
    }

    /**
     * Reads release bundle ACLs from the cache, unlike the build lookups above.
     */
    public List<ReleaseBundleAcl> getReleaseBundleAcls(RepoPath repoPath) {
        return getAllReleaseBundleAcls(true).stream()
                .filter(acl -> isRepoPathInAclPermissions(acl.getPermissionTarget(), repoPath))
                .toList();
    }

    public abstract List<RepoAcl> getAllRepoAcls();

    public abstract List<BuildAcl> getAllBuildAcls(boolean useCache);

    public abstract List<ReleaseBundleAcl> getAllReleaseBundleAcls(boolean useCache);

    /**
     * Get all the permission targets for specified resource type the user is a part of either directly or indirectly
     * via groups
     * @param username user to fetch the aces for
     * @param type the resource type to fetch the aces for
     */
    public Multimap<PermissionTarget, AceInfo> getUserPermissionAndItsGroups(String username, ArtifactoryResourceType type) {
        // ArrayListMultimap keeps duplicate ACE values for one target, unlike the HashMultimap in
        // getGroupsPermissions. An unknown user yields an empty map rather than an error.
        Multimap<PermissionTarget, AceInfo> aceInfoMap = ArrayListMultimap.create();
        UserInfo user = userGroupStoreService.findUser(username);
        if (user != null) {
            Set<ArtifactorySid> sids = getUserEffectiveSids(new SimpleUser(user));
            getAllAclsByTypeExcludingInternal(type).forEach(acl -> addSidsPermissions(aceInfoMap, sids, acl));
        }
        return aceInfoMap;
    }

    /**
     * The user's SID comes first, followed by one group SID per group membership. The set is sized
     * for the user plus all groups.
     */
    Set<ArtifactorySid> getUserEffectiveSids(SimpleUser user) {
        // Get user effective SIDs
        Set<UserGroupInfo> groups = user.getDescriptor().getGroups();
        Set<ArtifactorySid> sids = new LinkedHashSet<>(groups.size() + 1);
        sids.add(new ArtifactorySid(user.getUsername(), false));
        for (UserGroupInfo group : groups) {
            sids.add(new ArtifactorySid(group.getGroupName(), true));
        }
        return sids;
    }

    private void addSidsPermissions(Multimap<PermissionTarget, AceInfo> aceInfoMap, Set<ArtifactorySid> sids,
            Acl<? extends PermissionTarget> acl ) {
        // Each ACE is turned into a SID from its principal name and group flag, and kept under its
        // ACL's permission target when that SID is in the set.
        acl.getAces()
                .stream()
                .filter(aceInfo -> sids.contains(new ArtifactorySid(aceInfo.getPrincipal(), aceInfo.isGroup())))
                .forEach(sidAce -> aceInfoMap.put(acl.getPermissionTarget(), sidAce));
    }

    /**
     * Get all the permission targets for specified resource type the group is a part of
     * @param groups group names to fetch the aces for
     * @param type the resource type to fetch the aces for
     */
    public Multimap<PermissionTarget, AceInfo> getGroupsPermissions(List<String> groups,
            ArtifactoryResourceType type) {
        // Keeps only group ACEs whose principal is in the given list; HashMultimap drops repeated
        // target/ACE pairs. Internal ACLs are already excluded by the helper.
        Multimap<PermissionTarget, AceInfo> aceInfoMap = HashMultimap.create();
        this.getAllAclsByTypeExcludingInternal(type).forEach(acl -> acl.getAces().stream()
                .filter(aceInfo -> aceInfo.isGroup() && groups.contains(aceInfo.getPrincipal()))
                .forEach(aceInfo -> aceInfoMap.put(acl.getPermissionTarget(), aceInfo)));
        return aceInfoMap;
    }

    private Collection<? extends Acl<? extends PermissionTarget>> getAllAclsByTypeExcludingInternal(
            ArtifactoryResourceType type) {
        // The switch covers every resource type with no default branch. Build and release bundle
        // ACLs are read from the cache here.
        Collection<? extends Acl<? extends PermissionTarget>> acls = switch (type) {
            case REPO -> getAllRepoAcls();
            case BUILD -> getAllBuildAcls(true);
            case RELEASE_BUNDLES -> getAllReleaseBundleAcls(true);
        };

        return acls.stream().filter(this::isNotInternalAcl).toList();
    }

    boolean isBuildInfoRepo(String repoKey) {
        return buildFacade.isBuildInfoRepo(repoKey);
    }

    /**
     * The fixed key 'release-bundles' counts even when no repository of that type is registered.
     */
    boolean isReleaseBundlesRepoV1(String repoKey) {
        return StringUtils.equals(repoKey, "release-bundles")
                || repositoryService.existsByType(RepoDetailsType.RELEASE_BUNDLE, repoKey);
    }

    boolean isReleaseBundleRepo(String repoKey) {
        return isReleaseBundlesRepoV1(repoKey) || BundleConfigurationUtil.isReleaseBundlesV2RepoKey(repoKey);
    }

    boolean isBuildInfoOrReleaseBundleRepo(String repoKey) {
        return isBuildInfoRepo(repoKey) || isReleaseBundleRepo(repoKey);
    }

    private boolean isRepoPathInAclPermissions(RepoPermissionTarget permissionTarget, RepoPath repoPath) {
        return isRepoPathInAclPermissions(permissionTarget.getIncludes(), permissionTarget.getExcludes(),
                repoPath);
    }

    private boolean isRepoPathInAclPermissions(List<String> includePatterns, List<String> excludePatterns,
            RepoPath repoPath) {
        String path = getPathToCheckPermissionFor(repoPath);
        return PathMatcher.matches(path, includePatterns, excludePatterns, repoPath.isFolder());
    }

    String getPathToCheckPermissionFor(RepoPath repoPath) {
        // Build info paths are URL encoded, so decode them before comparing to the patterns saved in the ACL.
        String path = repoPath.getPath();
        if (isBuildInfoRepo(repoPath.getRepoKey())) {
            // Example: 'my%20build/1.json' in a build info repository becomes 'my build/1.json';
            // other repositories keep the raw path.
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        }
        return path;
    }

    /**
     * Build repositories match only by explicit key and ignore wildcards. Other repositories also
     * match 'ANY', plus 'ANY REMOTE' for caches or 'ANY LOCAL' otherwise. Example: a cache path
     * with keys {'ANY LOCAL'} does not match, while {'ANY REMOTE'} does.
     */
    private boolean isRepoKeyInAcl(Set<String> repoKeys,
            RepoPath repoPath,
            boolean isRemote, boolean isBuildRepo) {
        if (isBuildRepo) {
            return repoKeys.contains(repoPath.getRepoKey());
        }
        return repoKeys.contains(repoPath.getRepoKey()) || repoKeys.contains("ANY") ||
                (isRemote ? repoKeys.contains("ANY REMOTE") : repoKeys.contains("ANY LOCAL"));
    }

    /**
     * Throws SecurityException rather than returning a flag, so an ACL change that follows it is
     * skipped for non-admins.
     */
    void assertAdmin() {
        if (!securityService.isAdmin()) {
            throw new SecurityException("The attempted action is permitted to users with administrative privileges only.");
        }
    }

    /**
     * Rejects null and empty names with the same message.
     */
    void validatePermissionNameExists(String name) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("ACL name cannot be null");
        }
    }


    /**
     * Only repository ACLs are rewritten to use cache keys, and the cast assumes every RepoAcl
     * passed in is a MutableRepoAclImpl. Other ACL types are returned unchanged after an unchecked
     * cast.
     */
    MutableAcl<? extends PermissionTarget> createAclAdapter(Acl acl) {
        if (acl instanceof RepoAcl) {
            // convert remote repo keys to their cache repo keys
            return makeNewAclRemoteRepoKeysAclCompatible((MutableRepoAclImpl) acl);
        }
        return (MutableAcl<? extends PermissionTarget>) acl;
    }

    private MutableRepoAcl makeNewAclRemoteRepoKeysAclCompatible(MutableRepoAcl acl) {
        MutableRepoPermissionTarget mutablePermissionTargetInfo = InfoFactoryHolder.get()
                .copyRepoPermissionTarget(acl.getPermissionTarget());
        Set<String> compatibleRepoKeys = makeRemoteRepoKeysAclCompatible(mutablePermissionTargetInfo.getRepoKeys());
        mutablePermissionTargetInfo.setRepoKeys(compatibleRepoKeys);
        acl.setPermissionTarget(mutablePermissionTargetInfo);
        return acl;
    }

    /**
     * Builds a new set and leaves the input untouched. Example: {'libs-remote', 'libs-local'},
     * where only 'libs-remote' is a remote repository, becomes {'libs-remote-cache',
     * 'libs-local'}.
     */
    Set<String> makeRemoteRepoKeysAclCompatible(Set<String> repoKeys) {
        Set<String> altered = new HashSet<>();
        for (String repoKey : repoKeys) {
            if (repositoryService.existsByType(RepoDetailsType.REMOTE, repoKey)) {
                altered.add(repoKey.concat("-cache"));
            } else {
                altered.add(repoKey);
            }
        }
        return altered;
    }

    /**
     * ACEs with a zero mask grant nothing and are removed from the ACL in place.
     */
    void cleanupAclInfo(MutableAcl<? extends PermissionTarget> acl) {
        acl.getMutableAces().removeIf(aceInfo -> aceInfo.getMask() == 0);
    }

    /**
     * Maps the ACL to an access permission tagged with this service's id and sends it through
     * cudOperation, which turns a conflict into AlreadyExistsException.
     */
    void createAclInternal(Acl acl) {
        cudOperation(permClient ->
                permClient.createPermission(AclMapper.aclToAccessPermission(acl, getServiceId())),
                "Could not create " + getAclDetailsForErrorLog(acl));
    }

    /**
     * Deletion goes by access identifier, so an ACL without one is rejected before any remote
     * call.
     */
    void deleteAclInternal(Acl acl) {
        String accessIdentifier = acl.getAccessIdentifier();
        if (accessIdentifier == null) {
            throw new IllegalStateException("Can't delete ACL without unique Access identifier");
        }
        cudOperation(permClient ->
                permClient.deletePermissionById(accessIdentifier),
                "Could not delete " + getAclDetailsForErrorLog(acl));
    }

    /**
     * Internal ACLs are skipped silently: the update neither reaches the access service nor raises
     * an error.
     */
    void updateAclInternal(Acl acl) {
        if (this.isInternalAcl(acl)) {
            return;
        }
        cudOperation(permClient ->
                permClient.replacePermission(AclMapper.aclToAccessPermission(acl, getServiceId())),
                "Could not update " + getAclDetailsForErrorLog(acl)
        );
    }

    /**
     * Example: identifier 'INTERNAL_x' is internal, while null, empty or 'X_INTERNAL' are not,
     * because only the prefix counts.
     */
    public boolean isInternalAcl(Acl<? extends PermissionTarget> acl) {
        String identifier = acl.getAccessIdentifier();
        return StringUtils.isNotEmpty(identifier) && identifier.startsWith("INTERNAL_");
    }

    /**
     * HTTP 409 becomes AlreadyExistsException. Any other HTTP status, and any client or
     * illegal-argument failure, becomes StorageException. Each carries the given message and the
     * cause, and other runtime exceptions pass through unchanged.
     */
    private void cudOperation(Consumer<PermissionsClient> execute, String possibleErrorMessage) {
        try {
            execute.accept(accessService.getAccessClient().permissions());
        } catch (AccessClientHttpException e) {
            // HTTP 409 Conflict
            if (409 == e.getStatusCode()) {
                throw new AlreadyExistsException(possibleErrorMessage, e);
            }
            throw new StorageException(possibleErrorMessage, e);
        } catch (IllegalArgumentException | AccessClientException e) {
            throw new StorageException(possibleErrorMessage, e);
        }
    }

    private String getServiceId() {
        return accessService.getArtifactoryServiceId().getFormattedName();
    }

    private String getAclDetailsForErrorLog(Acl acl) {
        return "permission " + acl.getPermissionTarget().getName() +
                " with identifier " + acl.getAccessIdentifier();
    }

    <T extends PermissionTarget> void validateUnmodifiedPermissionTarget(T newInfo) throws AuthorizationException {
        // Compares the incoming target with the stored target of the same name and type. It throws
        // AuthorizationException when the repositories, builds or bundles differ, or, for
        // repository targets, when the include or exclude patterns differ. A missing new or stored
        // target passes silently.
        if (newInfo == null) {
            // New permission target is null
            return;
        }
        Acl oldAcl = getAclByPermissionTargetType(newInfo);
        if (oldAcl == null) {
            // Old permission target is null
            return;
        }
        PermissionTarget oldInfo = oldAcl.getPermissionTarget();
        if (oldInfo == null) {
            // Old permission target is null
            return;
        }
        // oldInfo comes from the ACL looked up by newInfo's own target type, which the cast to
        // RepoPermissionTarget relies on.
        if (newInfo instanceof RepoPermissionTarget repoPermissionTarget) {
            validateUnmodifiedRepoPermission(repoPermissionTarget, (RepoPermissionTarget) oldInfo);
        }

        // Fail if added/removed repositories, builds or release-bundles
        Set<String> oldEntities = getEntitiesFromPermissionTargetByType(oldInfo);
        Set<String> newEntities = getEntitiesFromPermissionTargetByType(newInfo);
        // The symmetric difference catches both additions and removals and ignores order.
        // Repository keys are turned into cache keys on both sides, so a stored cache key equals a
        // newly sent remote key.
        Sets.SetView<String> entities = Sets.symmetricDifference(Sets.newHashSet(oldEntities), Sets.newHashSet(newEntities));
        if (!entities.isEmpty()) {
            alertModifiedField("repositories, builds or release-bundles");
        }
    }

    /**
     * Returns null for unknown target types, which the caller treats as nothing to compare. Build
     * and release bundle types are tested before the repository type.
     */
    private Acl getAclByPermissionTargetType(PermissionTarget permissionTarget) {
        String permissionTargetName = permissionTarget.getName();
        if (permissionTarget instanceof BuildPermissionTarget) {
            // Build permission target
            return getBuildAcl(permissionTargetName);
        }
        if (permissionTarget instanceof ReleaseBundlePermissionTarget) {
            // Release Bundle permission target
            return getReleaseBundleAcl(permissionTargetName);
        }
        if (permissionTarget instanceof RepoPermissionTarget) {
            // Repository permission target
            return getRepoAcl(permissionTargetName);
        }
        log.warn("Permission target {} is not of type repo/build/release-bundles", permissionTargetName);
        return null;
    }

    public abstract RepoAcl getRepoAcl(String name);

    public abstract BuildAcl getBuildAcl(String name);

    public abstract ReleaseBundleAcl getReleaseBundleAcl(String name);

    private Set<String> getEntitiesFromPermissionTargetByType(PermissionTarget permissionTarget) {
        if (permissionTarget instanceof BuildPermissionTarget) {
            // Build permission target
            return ((BuildPermissionTarget) permissionTarget).getRepoKeys();
        }
        if (permissionTarget instanceof ReleaseBundlePermissionTarget) {
            // Release Bundle permission target
            return ((ReleaseBundlePermissionTarget) permissionTarget).getRepoKeys();
        }
        if (permissionTarget instanceof RepoPermissionTarget) {
            // Repository permission target
            return makeRemoteRepoKeysAclCompatible(((RepoPermissionTarget) permissionTarget).getRepoKeys());
        }
        // Unknown permission target type
        return Collections.emptySet();
    }

    /**
     * Both the pattern lists and the combined pattern strings must be unchanged. The first
     * difference throws through alertModifiedField, so later fields are not checked.
     */
    private void validateUnmodifiedRepoPermission(RepoPermissionTarget newInfo, RepoPermissionTarget oldInfo) {
        // Fail if added/removed excludes
        @SuppressWarnings("UnstableApiUsage")
        Sets.SetView<String> excludes = Sets.symmetricDifference(Sets.newHashSet(oldInfo.getExcludes()),
                Sets.newHashSet(newInfo.getExcludes()));
        if (!excludes.isEmpty()) {
            alertModifiedField("excludes pattern");
        }
        if (!oldInfo.getExcludesPattern().equals(newInfo.getExcludesPattern())) {
            alertModifiedField("exclude pattern");
        }

        // Fail if added/removed includes
        @SuppressWarnings("UnstableApiUsage")
        Sets.SetView<String> includes = Sets.symmetricDifference(Sets.newHashSet(oldInfo.getIncludes()),
                Sets.newHashSet(newInfo.getIncludes()));
        if (!includes.isEmpty()) {
            alertModifiedField("include pattern");
        }
        if (!oldInfo.getIncludesPattern().equals(newInfo.getIncludesPattern())) {
            alertModifiedField("include pattern");
        }
    }

    /**
     * Always throws; it never returns normally.
     */
    private void alertModifiedField(String modifiedFieldName) {
        throw new AuthorizationException("User is not permitted to modify " + modifiedFieldName);
    }

    boolean isNotInternalAcl(@Nonnull Acl<? extends PermissionTarget> acl) {
        return !this.isInternalAcl(acl);
    }

    /**
     * Check permissions on both virtual and real repositories. In case of virtual repository, it checks
     * permissions on all
     * its local, cache and federated repositories.
     *
     * @param repoKey Repository key
     * @return Whether the user has any permissions on the repository
     */
    public boolean userHasPermissionsOnRepositoryRoot(String repoKey) {
        // Checks every permission value, with no cache.
        return userHasPermissionsOnRepositoryRoot(repoKey, Set.of(ArtifactoryPermission.values()),
                null);
    }

    /**
     * Check permissions on both virtual and real repositories. In case of virtual repository, it checks
     * permissions on all
     * its local, cache and federated repositories.
     *
     * @param repoKey     Repository key
     * @param permissions set of {@link ArtifactoryPermission} to check for
     * @param cache       Cache the result for each checked repository path for avoiding redundant permission checks.
     * @return Whether the user has any of the given permissions on the repository
     */
    public boolean userHasPermissionsOnRepositoryRoot(String repoKey, @Nonnull Collection<ArtifactoryPermission> permissions, @Nullable Map<String, Boolean> cache) {

        // Cache entries are keyed by repository key only; the permission collection is not part of
        // the key. A hit, including a cached false, returns before any repository lookup.
        Boolean result = cache == null ? null : cache.get(repoKey);
        if (result != null) {
            return result;
        }

        boolean hasPermissions = computeUserHasPermissionsOnRepositoryRoot(repoKey, permissions, cache);
        if (cache != null) {
            cache.put(repoKey, hasPermissions);
        }
        return hasPermissions;
    }

    /**
     * An unknown key gives false even for admins, because the existence check comes first. Real
     * repositories are checked directly, with a remote repository checked through its cache key.
     * Virtual repositories pass when any resolved local, federated, cached or remote child passes.
     */
    protected boolean computeUserHasPermissionsOnRepositoryRoot(String repoKey, @Nonnull Collection<ArtifactoryPermission> permissions,
                                                                @Nullable Map<String, Boolean> cache) {
        Repo<?, ?> repo = repositoryService.repositoryByKey(repoKey);
        if (repo == null) {
            return false;
        }
        if (securityService.isAdmin()) {
            return true;
        }
        if (repo.isReal()) {
            if (repo instanceof RemoteRepo) {
                RepoPath remoteRepoPath = InternalRepoPathFactory.repoRootPath(repoKey);
                repoKey = InternalRepoPathFactory.cacheRepoPath(remoteRepoPath).getRepoKey();
            }
            return hasPermissionOnRoot(repoKey, permissions, cache);
        } else {
            /*
             * Only the resolved child repositories of the virtual repo are checked,
             * so this does not recurse into further virtual repositories.
             */
            VirtualRepo virtualRepo = (VirtualRepo) repo;
            // anyMatch stops at the first child that grants, and each child's result is cached
            // under that child's key in the same map.
            return Stream.of(virtualRepo.getResolvedLocalFederatedAndCachedRepos(),
                            virtualRepo.getResolvedRemoteRepos())
                    .flatMap(Collection::stream)
                    .anyMatch(childRepo -> hasPermissionOnRoot(childRepo.getKey(), permissions, cache));
        }
    }

    /**
     * computeIfAbsent stores the answer under the repository key, so the map must accept puts and
     * an existing entry is reused.
     */
    private boolean hasPermissionOnRoot(String repoKey, Collection<ArtifactoryPermission> permissions, @Nullable Map<String, Boolean> cache) {
        if (cache == null) {
            return hasPermissionOnRoot(repoKey, permissions);
        }
        return cache.computeIfAbsent(repoKey, key -> hasPermissionOnRoot(repoKey, permissions));
    }

    /**
     * A null or empty permission collection means any permission at all. Each check runs the full
     * current-caller chain on the repository root and stops at the first grant.
     */
    private boolean hasPermissionOnRoot(String repoKey, Collection<ArtifactoryPermission> permissions) {
        RepoPath path = InternalRepoPathFactory.repoRootPath(repoKey);
        if (CollectionUtils.isNullOrEmpty(permissions)) {
            return Arrays.stream(ArtifactoryPermission.values()).anyMatch(p -> hasPermission(path, p));
        }
        return permissions.stream().anyMatch(p -> hasPermission(path, p));
    }

    private boolean hasPermission(RepoPath repoPath, ArtifactoryPermission permission) {
        return hasPermission(PermissionScopeResourceType.ARTIFACT, repoPath, permission);
    }

    /**
     * Translates repository permissions to access-service actions, for example DEPLOY to WRITE and
     * DISTRIBUTE to EXECUTE.
     */
    @UtilityClass
    public static final class ArtifactoryPermissionScopeAction {
        private static final EnumMap<ArtifactoryPermission, Action> map;
        static {
            map = new EnumMap<>(Map.of(
                    ArtifactoryPermission.READ, Action.READ,
                    ArtifactoryPermission.DEPLOY, Action.WRITE,
                    ArtifactoryPermission.DELETE, Action.DELETE,
                    ArtifactoryPermission.ANNOTATE, Action.ANNOTATE,
                    ArtifactoryPermission.DISTRIBUTE, Action.EXECUTE
                )
            );
        }

        /**
         * Returns null for permissions missing from the map, such as MANAGE, which callers treat
         * as not grantable by scope.
         */
        public static Action fromArtifactoryPermission(@Nonnull ArtifactoryPermission artifactoryPermission)
        {
            return map.get(artifactoryPermission);
        }
    }

    /**
     * Checks if the ACL is granting full access and adjusts the heuristic score accordingly.
     */
    PermissionHeuristicScore adjustScoreIfNeeded(RepoPermissionTarget pt, PermissionHeuristicScore bestScore) {
        // The score only ever rises. A target with no excludes and the single include '**' lifts
        // it to at least readAll; anything else lifts it to at least readWithExclusion. Example:
        // includes ['**'] with excludes ['*.tmp'] takes the else branch and counts as
        // readWithExclusion.
        List<String> includes = pt.getIncludes();
        log.trace("includes = {}", includes);
        List<String> excludes = pt.getExcludes();
        log.trace("excludes = {}", excludes);

        if (excludes.isEmpty() && includes.size() == 1 && "**".equals(includes.get(0))) {
            bestScore = bestScore.ordinal() < PermissionHeuristicScore.readAll.ordinal()
                    ? PermissionHeuristicScore.readAll
                    : bestScore;
        } else {
            bestScore = bestScore.ordinal() < PermissionHeuristicScore.readWithExclusion.ordinal()
                    ? PermissionHeuristicScore.readWithExclusion
                    : bestScore;
        }
        log.trace("Best score so far: {}", bestScore);
        return bestScore;
    }

    boolean isProjectScopeToken() {
        // Treats the caller's token as project scoped when its scope entries contain
        // 'applied-permissions/roles'. In all-match mode an empty scope list is explicitly false,
        // because allMatch on an empty stream would be true. Otherwise one matching entry is
        // enough. Example: scopes ['applied-permissions/roles:x', 'other'] pass in any-match mode
        // but fail in all-match mode.
        if (AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication token) {
            List<String> scopes = token.getAccessToken().getScope();
            Predicate<String> predicate = scope -> scope.contains("applied-permissions/roles");
            if (ConstantValues.authProjectScopeTokenAllMatch.getBoolean()) {
                return !scopes.isEmpty() && scopes.stream().allMatch(predicate);
            }
            return scopes.stream().anyMatch(predicate);
        }
        return false;
    }
}
