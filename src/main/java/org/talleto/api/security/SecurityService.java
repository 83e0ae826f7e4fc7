package org.talleto.api.security;

import java.util.concurrent.Callable;

import org.talleto.api.repo.RepoActionType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.security.UserInfo;
import org.jfrog.access.common.PermissionScopeResourceType;

/**
 * Who the current user is and what it may do, and running work as the system user.
 */
public interface SecurityService {

    /**
     * @return the current user's name ("anonymous" when there is no authentication)
     */
    String currentUsername();

    boolean isAuthenticated();

    boolean isAdmin();

    boolean isAnonymous();

    boolean isAnonAccessEnabled();

    /**
     * @return whether the current authentication is the system user's
     */
    boolean isAuthenticatedAsSystem();

    /**
     * @return the realm that authenticated the current user ("internal", "ldap"...), null if none
     */
    String getAuthenticatedRealm();

    boolean hasPermission(PermissionScopeResourceType resourceType, RepoPath repoPath,
            ArtifactoryPermission permission);

    /**
     * @return whether the current token carries the mission control scope
     */
    boolean hasMcScope();

    boolean isAnyProjectAdmin();

    /**
     * @return whether the current user is an admin of the project of the repository
     */
    boolean isProjectAdmin(RepoPath repoPath);

    boolean canDoToRepoProjectResource(RepoActionType repoAction, String repoKey, RepoDetailsType repoType);

    boolean canXrayIndexProjectRepoResource(String repoKey);

    /**
     * Makes the current thread run as an administrator (the system user) from now on; the caller
     * restores its own authentication afterwards.
     */
    void authenticateAsAdmin();

    /**
     * Runs the work as the system user and restores the current authentication afterwards.
     */
    void doAsSystem(Runnable work);

    /**
     * Runs the work as the system user and restores the current authentication afterwards.
     */
    <V> V callAsSystem(Callable<V> work) throws Exception;

    /**
     * @return the password encrypted for the user (when password encryption is on), else as given
     */
    String createEncryptedPasswordIfNeeded(UserInfo user, String password);
}
