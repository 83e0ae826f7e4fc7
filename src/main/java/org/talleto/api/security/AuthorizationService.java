package org.talleto.api.security;

import java.util.List;
import java.util.Optional;

import jakarta.annotation.Nullable;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.util.Idempotent;
import org.talleto.repo.RepoPath;
import org.talleto.security.Acl;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.BuildAcl;
import org.talleto.security.ReleaseBundleAcl;
import org.talleto.security.RepoAcl;
import org.talleto.security.RepoPermissionTarget;
import org.talleto.security.SimpleUser;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.common.PermissionScope;
import org.springframework.security.core.Authentication;

/**
 * What the current user may do on repository paths, builds and release bundles, and the
 * permissions (ACLs) behind it.
 */
public interface AuthorizationService {

    @Idempotent
    boolean canRead(RepoPath repoPath);

    @Idempotent
    boolean canAnnotate(RepoPath repoPath);

    @Idempotent
    boolean canDeploy(RepoPath repoPath);

    @Idempotent
    boolean canDelete(RepoPath repoPath);

    @Idempotent
    boolean canManage(RepoPath repoPath);

    /**
     * @return whether the current user has the permission on any repository
     */
    @Idempotent
    boolean hasRepoPermission(ArtifactoryPermission permission, boolean excludeInternalProjectSpecific);

    /**
     * @param buildRepo the build-info repository, null for any
     */
    @Idempotent
    boolean hasBuildPermission(@Nullable String buildRepo, ArtifactoryPermission permission,
            boolean excludeInternalProjectSpecific);

    /**
     * @param getByLicense deny when the release bundle entitlement is missing
     */
    @Idempotent
    boolean hasReleaseBundlePermission(ArtifactoryPermission permission, boolean excludeInternalProjectSpecific,
            boolean getByLicense);

    /**
     * @return whether the current access token grants the scope
     */
    @Idempotent
    boolean isGrantedByAccessToken(PermissionScope permissionScope);

    /**
     * @return the current user as a principal of the sign-in server, empty if it cannot be made
     */
    Optional<AccessPrincipal> getCurrentAccessPrincipal();

    @Idempotent
    List<RepoPermissionTarget> getRepoPermissionTargets(ArtifactoryPermission permission);

    @Idempotent
    List<RepoAcl> getAllRepoAcls();

    @Idempotent
    List<BuildAcl> getAllBuildAcls(boolean excludeInternal);

    @Idempotent
    List<ReleaseBundleAcl> getAllReleaseBundleAcls(boolean getByLicense);

    /**
     * @return the repository permission of that name, null if none
     */
    @Idempotent
    RepoAcl getRepoAcl(String permTargetName);

    @Idempotent
    BuildAcl getBuildAcl(String permTargetName);

    @Idempotent
    ReleaseBundleAcl getReleaseBundleAcl(String permTargetName);

    /**
     * Replaces a permission; a non-admin may change its entries but not its target.
     */
    void updateAcl(Acl acl, boolean effectiveAdmin);

    void removeAllUserAces(String username);

    void removeAllGroupAces(String groupName);

    /**
     * @return whether the current user is an administrator
     */
    @Idempotent
    default boolean isAdmin() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        return authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof SimpleUser user && user.isEffectiveAdmin();
    }

    /**
     * @return whether the current user is an admin of at least one project
     */
    @Idempotent
    default boolean isAnyProjectAdmin() {
        return ContextHelper.get().beanForType(SecurityService.class).isAnyProjectAdmin();
    }
}
