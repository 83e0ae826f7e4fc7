/*
 * Answers questions about the current caller from the Authentication in the thread's Spring
 * Security context. A caller counts as a real user only when its login is authenticated and its
 * principal is a SimpleUser; otherwise the answers fall back to anonymous, false or null. Work
 * runs as the system administrator by installing a new context holding a
 * SystemAuthenticationToken. Flags such as anonymous access and hidden resources are read as
 * dotted paths from the sign-in server's configuration through AccessService. Users are read from
 * the user and group store, and new outside users are created through the sign-in client.
 */
package org.talleto.security;

import java.util.Set;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepoActionType;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.security.EncryptionPolicy;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.permissionscope.PermissionScopeToken;
import org.talleto.spring.Reloadable;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.model.Realm;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * The current user and its rights, read from the thread's Spring Security context, and the users
 * of the sign-in server. Project questions go to the projects service, repository permission
 * checks to the authorization service.
 */
@Slf4j
@Service
@Reloadable(beanClass = InternalSecurityService.class, initAfter = AccessService.class, listenOn = CentralConfigKey.none)
public class SecurityServiceImpl implements InternalSecurityService {

    /**
     * Realm given to the users that findOrCreateExternalAuthUser builds or creates for outside
     * sign-ins.
     */
    static final String OAUTH_REALM = "oauth";

    private final AccessService accessService;
    private final UserGroupStoreService userGroupStoreService;

    public SecurityServiceImpl(AccessService accessService, UserGroupStoreService userGroupStoreService) {
        this.accessService = accessService;
        this.userGroupStoreService = userGroupStoreService;
    }

    @Override
    public void init() {
        // Subscribes this bean so that onClientUpdate runs whenever AccessServiceImpl starts its
        // server.
        accessService.subscribeForClientChanges(this);
    }

    /**
     * Nothing is kept from the sign-in client, so a new client needs nothing dropped.
     */
    @Override
    public void onClientUpdate() {
        log.debug("Sign-in client replaced");
    }

    @Override
    public void onContextCreated() {
        log.debug("Anonymous access enabled: {}", isAnonAccessEnabled());
    }

    /**
     * Returns the principal only for an authenticated login whose principal is a SimpleUser. Other
     * principals, unauthenticated logins and an empty context all give null, which the methods
     * below treat as no user.
     */
    private static SimpleUser currentSimpleUser() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        return authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof SimpleUser user ? user : null;
    }

    @Override
    public String currentUsername() {
        // An empty context counts as the anonymous user. Otherwise a SimpleUser's name is
        // preferred, and any other principal falls back to Authentication.getName, even when the
        // login is not authenticated.
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication == null) {
            return UserInfo.ANONYMOUS;
        }
        return authentication.getPrincipal() instanceof SimpleUser user ? user.getUsername() : authentication.getName();
    }

    @Override
    public UserInfo currentUser() {
        SimpleUser user = currentSimpleUser();
        // Without a SimpleUser, a new anonymous UserInfo is built on each call rather than read
        // from the store.
        return user != null ? user.getDescriptor() : new UserInfoBuilder(UserInfo.ANONYMOUS).build();
    }

    @Override
    public boolean isAuthenticated() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        return authentication != null && authentication.isAuthenticated();
    }

    @Override
    public boolean isAdmin() {
        SimpleUser user = currentSimpleUser();
        // Uses the effective flag, so administrator rights count however they were given, not only
        // through the stored admin flag.
        return user != null && user.isEffectiveAdmin();
    }

    @Override
    public boolean isAnonymous() {
        // The check is by name: a login named "anonymous" counts, and so does an empty context,
        // because currentUsername returns that name for it.
        return UserInfo.isAnonymous(currentUsername());
    }

    @Override
    public boolean isAnonAccessEnabled() {
        // Boolean.TRUE.equals makes a missing value, or any value other than Boolean true, read as
        // disabled.
        return Boolean.TRUE.equals(accessService.getConfigurationValue("security.authentication.anonAccessEnabled"));
    }

    @Override
    public boolean isAuthenticatedAsSystem() {
        // Only a SystemAuthenticationToken counts, as installed by authenticateAsAdmin, doAsSystem
        // or callAsSystem. An ordinary user with admin rights does not.
        return AuthenticationHelper.getAuthentication() instanceof SystemAuthenticationToken;
    }

    @Override
    public String getAuthenticatedRealm() {
        SimpleUser user = currentSimpleUser();
        return user != null ? user.getDescriptor().getRealm() : null;
    }

    @Override
    public boolean hasPermission(PermissionScopeResourceType resourceType, RepoPath repoPath,
            ArtifactoryPermission permission) {
        // The authorization bean is looked up from the context on each call instead of being
        // injected.
        return ContextHelper.get().beanForType(AuthorizationServiceBase.class)
                .hasPermission(resourceType, repoPath, permission);
    }

    @Override
    public boolean hasMcScope() {
        // True only for an access-token login whose scopes include either of the two internal
        // scopes compared here. Any other kind of login gives false.
        return AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication token
                && token.getAccessToken().getScope().stream()
                .anyMatch(scope -> scope.equals(PermissionScopeToken.INTERNAL_MISSION_CONTROL_READ)
                        || scope.equals(PermissionScopeToken.INTERNAL_MISSION_CONTROL_EXECUTE));
    }

    private static ProjectsService projects() {
        return ContextHelper.get().beanForType(ProjectsService.class);
    }

    @Override
    public boolean isAnyProjectAdmin() {
        // An access-token login can pass on the token alone. Otherwise a SimpleUser must be
        // present, and the projects service must list at least one project it manages.
        if (AuthenticationHelper.getAuthentication() instanceof AccessTokenAuthentication token
                && projects().isAnyProjectAdmin(token.getAccessToken())) {
            return true;
        }
        return currentSimpleUser() != null && !projects().getAllProjectsManagedByUser().isEmpty();
    }

    @Override
    public boolean isProjectAdmin(RepoPath repoPath) {
        SimpleUser user = currentSimpleUser();
        // The repository key is first mapped to its project key, and that project is checked
        // against the current user. With no user the answer is false and the projects service is
        // not asked.
        return user != null && projects().isProjectAdmin(projects().getProjectKeyOfRepository(repoPath.getRepoKey()), user);
    }

    @Override
    public boolean canDoToRepoProjectResource(RepoActionType repoAction, String repoKey, RepoDetailsType repoType) {
        return projects().canDoToProjectRepoResource(repoAction, repoKey, repoType);
    }

    @Override
    public boolean canXrayIndexProjectRepoResource(String repoKey) {
        return projects().canXrayIndexProjectRepoResource(repoKey);
    }

    @Override
    public void authenticateAsAdmin() {
        // Replaces the authentication in the thread's current context and leaves it there. Unlike
        // doAsSystem, nothing restores the previous login afterwards.
        SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
    }

    @Override
    public void doAsSystem(Runnable work) {
        // The caller's context object is kept aside and a new one is installed, rather than
        // changing the old one's authentication, so the caller's login is untouched.
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext system = SecurityContextHolder.createEmptyContext();
        system.setAuthentication(new SystemAuthenticationToken());
        SecurityContextHolder.setContext(system);
        try {
            work.run();
        } finally {
            // Runs even when work throws, so the thread never keeps the system login.
            SecurityContextHolder.setContext(previous);
        }
    }

    @Override
    public <V> V callAsSystem(Callable<V> work) throws Exception {
        // One-element arrays let the Runnable, which cannot throw checked exceptions, hand out the
        // result or the failure. The exception is rethrown only after doAsSystem has restored the
        // caller's context.
        Object[] result = {null};
        Exception[] failure = {null};
        doAsSystem(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // Unchecked cast; the value came from work.call, so it has type V.
        @SuppressWarnings("unchecked") V value = (V) result[0];
        return value;
    }

    /**
     * Unless the sign-in server's password policy is UNSUPPORTED, the password is encrypted with
     * the master key (the authentication manager decrypts it again).
     */
    @Override
    public String createEncryptedPasswordIfNeeded(UserInfo user, String password) {
        Object policy = accessService.getConfigurationValue("security.passwordSettings.encryptionPolicy");
        // A null password is returned unchanged. The policy is compared by its string form, so a
        // missing policy (String.valueOf gives "null") still leads to encryption.
        if (password == null || EncryptionPolicy.UNSUPPORTED.name().equals(String.valueOf(policy))) {
            return password;
        }
        return CryptoHelper.encryptIfNeeded(ArtifactoryHome.get(), password);
    }

    /**
     * The sign-in server's security setting "hideUnauthorizedResources" (default false).
     */
    @Override
    public boolean shouldHideUnauthorizedResources() {
        return Boolean.TRUE.equals(accessService.getConfigurationValue("security.hideUnauthorizedResources"));
    }

    @Override
    public UserInfo findUser(String username, boolean errorOnAbsence) {
        // An unknown user gives null, unless errorOnAbsence is set, in which case Spring's
        // UsernameNotFoundException is thrown.
        UserInfo user = userGroupStoreService.findUser(username);
        if (user == null && errorOnAbsence) {
            throw new UsernameNotFoundException("User " + username + " does not exist");
        }
        return user;
    }

    @Override
    public UserInfo findOrCreateExternalAuthUser(String username, boolean transientUser, boolean updatableProfile) {
        // A user already in the store is returned as it is, whatever the two flags say.
        UserInfo existing = userGroupStoreService.findUser(username);
        if (existing != null) {
            return existing;
        }
        if (transientUser) {
            // A transient user is only built in memory, with the outside realm and a disabled
            // password. Nothing is stored, so each call builds a new one.
            return new UserInfoBuilder(username).realm(OAUTH_REALM).updatableProfile(updatableProfile)
                    .passwordDisabled(true).transientUser().build();
        }
        // A stored user is created through the sign-in client's cached users in the outside realm.
        // It always gets disabled_password, and updatable_profile is added only when
        // updatableProfile is true.
        accessService.getAccessClient().cachedUsers().createUser(UserWithGroups.builder().username(username)
                .realm(new Realm(OAUTH_REALM)).build(), null, updatableProfile
                ? Set.of(BuiltInUserProperty.updatable_profile, BuiltInUserProperty.disabled_password)
                : Set.of(BuiltInUserProperty.disabled_password));
        log.info("Created user '{}' for an outside sign-in", username);
        // Reads the user back from the store, so the caller gets the stored view rather than the
        // request that was sent.
        return userGroupStoreService.findUser(username);
    }

    @Override
    public void createPropsToken(String username, String key, String value) {
        // A false result from addUserProperty is reported as an unknown user.
        if (!userGroupStoreService.addUserProperty(username, key, value)) {
            throw new UsernameNotFoundException("User " + username + " does not exist");
        }
    }
}
