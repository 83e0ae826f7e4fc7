/*
 * Checks authentication and identity handling in a started TestProgram. It covers logins by
 * password, access token, API-key property, encrypted password and package token; refusals for
 * disabled, expired and locked users; limits on who can create which tokens; and how admin,
 * anonymous and system identities differ. Users are created straight in the access client's user
 * cache, all in the readers group. login() authenticates through the AuthenticationManager bean
 * and puts the result into SecurityContextHolder, and clearAuthentication empties that context
 * after each test. Tests that change access configuration restore it in a finally block, so the
 * shared program keeps its original settings for later tests.
 */
package org.talleto.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.config.AccessConfigMapUtils;
import org.talleto.security.access.AccessResponseAuthentication;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.access.AccessTokenAuthenticationException;
import org.talleto.security.props.auth.PropsAuthenticationToken;
import org.talleto.security.props.auth.TokenManager;
import org.talleto.security.props.auth.model.TokenManagerKey;
import org.talleto.security.props.auth.model.TokenType;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.test.TestProgram;
import org.jfrog.access.client.auth.AccessPrincipalImpl;
import org.jfrog.access.common.Action;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.permission.Permission;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;

class SecurityServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static AccessService access;
    static InternalSecurityService security;
    static AuthenticationManager manager;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        access = program.bean(AccessService.class);
        security = program.bean(InternalSecurityService.class);
        manager = program.bean(AuthenticationManager.class);
        // Only admin carries the admin built-in property; bob is an ordinary user.
        createUser("admin", "admin-pw", UserStatus.ENABLED, false, Set.of(BuiltInUserProperty.artifactory_admin));
        createUser("bob", "bob-pw", UserStatus.ENABLED, false, Set.of());
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void clearAuthentication() {
        SecurityContextHolder.clearContext();
    }

    static void createUser(String name, String password, UserStatus status, boolean expired,
            Set<BuiltInUserProperty> properties) {
        // Every user joins readers, which the group check and the permission test below rely on.
        access.getAccessClient().cachedUsers().createUser(UserWithGroups.builder().username(name).status(status)
                .passwordExpired(expired).groups(List.of("readers")).build(), password, properties);
    }

    static Authentication login(String user, String password) {
        Authentication authentication = manager.authenticate(new UsernamePasswordAuthenticationToken(user, password));
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authentication;
    }

    @Test
    void passwordLoginChecksTheStoredPassword() {
        Authentication bob = login("bob", "bob-pw");
        assertInstanceOf(AccessResponseAuthentication.class, bob);
        assertTrue(bob.isAuthenticated());
        assertEquals("bob", security.currentUsername());
        // The readers group comes back with the "internal" realm.
        assertEquals(Set.of(new UserGroupInfo("readers", "internal")), security.currentUser().getGroups());
        // The internal token type also yields an AccessResponseAuthentication for the same
        // credentials.
        assertInstanceOf(AccessResponseAuthentication.class,
                manager.authenticate(new InternalUsernamePasswordAuthenticationToken("bob", "bob-pw")));
        assertThrows(BadCredentialsException.class, () -> login("bob", "wrong"));
        // An unknown user fails with BadCredentialsException, the same as a wrong password.
        assertThrows(BadCredentialsException.class, () -> login("nobody", "bob-pw"));
    }

    @Test
    void refusedLoginsMapToLockedDisabledAndExpired() {
        createUser("off", "off-pw", UserStatus.DISABLED, false, Set.of());
        createUser("old", "old-pw", UserStatus.ENABLED, true, Set.of());
        createUser("carl", "carl-pw", UserStatus.ENABLED, false, Set.of());
        assertThrows(DisabledException.class, () -> login("off", "off-pw"));
        assertThrows(CredentialsExpiredException.class, () -> login("old", "old-pw"));
        Map<String, Object> lockAfterTwo = new java.util.HashMap<>();
        // The limit goes into a config map that updateConfigurationModel applies. After two bad
        // attempts, even the right password gets LockedException.
        AccessConfigMapUtils.addLoginAttempts(2, lockAfterTwo);
        access.updateConfigurationModel(lockAfterTwo);
        try {
            assertThrows(BadCredentialsException.class, () -> login("carl", "bad"));
            assertThrows(BadCredentialsException.class, () -> login("carl", "bad"));
            assertThrows(LockedException.class, () -> login("carl", "carl-pw"));
        } finally {
            // Setting the limit back to 0 is expected to let carl log in again, which is checked
            // after the finally block.
            AccessConfigMapUtils.addLoginAttempts(0, lockAfterTwo);
            access.updateConfigurationModel(lockAfterTwo);
        }
        assertEquals("carl", login("carl", "carl-pw").getName());
    }

    @Test
    void accessTokenLogsInUntilRevoked() throws Exception {
        // Created under the system identity with a 600-second lifetime.
        String token = security.callAsSystem(() -> access.createToken(UserTokenSpec.create("bob")
                .scope(List.of("applied-permissions/user")).expiresIn(600L))).getTokenValue();
        Authentication byToken = login("", token);
        assertInstanceOf(AccessTokenAuthentication.class, byToken);
        assertEquals("bob", security.currentUsername());
        var claims = ((AccessTokenAuthentication) byToken).getAccessToken();
        assertEquals(List.of("applied-permissions/user"), claims.getScope());
        // The expiration is epoch milliseconds. It must land within 60 s of now plus 600,000 ms.
        assertTrue(Math.abs(claims.getExpirationTime() - System.currentTimeMillis() - 600_000) < 60_000);
        assertTrue(access.verifyAndGetResult(token).isSuccessful());
        // Once revoked, verification fails and a login with the token throws instead of
        // authenticating.
        access.revokeToken(token);
        assertFalse(access.verifyAndGetResult(token).isSuccessful());
        assertThrows(AccessTokenAuthenticationException.class, () -> login("", token));
    }

    @Test
    void tokenCreationIsLimitedForNonAdmins() {
        login("bob", "bob-pw");
        // With bob logged in, a token without an explicit lifetime gets 3600 seconds. Tokens for
        // another user, for a group bob is not in, or with lifetime 0 are refused.
        assertEquals(3600L, access.createToken(UserTokenSpec.create("bob")
                .scope(List.of("applied-permissions/groups:readers"))).getExpiresIn());
        assertThrows(AuthorizationException.class, () -> access.createToken(UserTokenSpec.create("admin")));
        assertThrows(AuthorizationException.class, () -> access.createToken(UserTokenSpec.create("bob")
                .scope(List.of("applied-permissions/groups:admins"))));
        assertThrows(AuthorizationException.class, () -> access.createToken(UserTokenSpec.create("bob").expiresIn(0L)));
        // The three-argument overload accepts lifetime 0 for admin and returns no expiry.
        assertNull(access.createToken(UserTokenSpec.create("admin").expiresIn(0L), true, true).getExpiresIn());
    }

    @Test
    void permissionOnRepoPathGrantsReadButNotDeploy() {
        access.getAccessClient().permissions().createPermission(Permission.builder().name("libs").displayName("libs")
                .resourceType(ResourceType.REPO)
                .targets(Map.of("libs-local", Permission.Target.builder().includePatterns(List.of("org/**"))
                        .excludePatterns(List.of("org/secret/**")).build()))
                .users(Map.of()).groups(Map.of("readers", Set.of(Action.READ))).build());
        // Builds a principal from the cached user with an empty extra list, so only the permission
        // above decides the checks.
        var bob = AccessPrincipalImpl.create(access.getAccessClient().cachedUsers().findUserByUsername("bob").orElseThrow(),
                List.of());
        var auth = access.getAccessClient().cachedAuth();
        assertTrue(auth.principalCanDo(bob, PermissionScope.parse("artifact:libs-local/org/a/b.jar:r")));
        assertFalse(auth.principalCanDo(bob, PermissionScope.parse("artifact:libs-local/org/a/b.jar:w")));
        assertFalse(auth.principalCanDo(bob, PermissionScope.parse("artifact:libs-local/org/secret/k.jar:r")));
        assertFalse(auth.principalCanDo(bob, PermissionScope.parse("artifact:other-local/org/a/b.jar:r")));
        var admin = AccessPrincipalImpl.create(access.getAccessClient().cachedUsers().findUserByUsername("admin")
                .orElseThrow(), List.of());
        // admin may write anywhere in artifacts but does not get the internal logshipping scope.
        assertTrue(auth.principalCanDo(admin, PermissionScope.parse("artifact:other-local/org/a/b.jar:w")));
        assertFalse(auth.principalCanDo(admin, PermissionScope.parse("internal:logshipping:w")));
    }

    @Test
    void adminAnonymousAndSystemDiffer() {
        login("admin", "admin-pw");
        assertTrue(security.isAdmin());
        assertFalse(security.isAnonymous());
        SecurityContextHolder.clearContext();
        assertTrue(security.isAnonymous());
        assertFalse(security.isAuthenticated());
        // While anonymous access is off, logging in as the anonymous user gives an
        // AnonymousAuthenticationToken.
        Authentication anonymous = login(UserInfo.ANONYMOUS, "");
        assertInstanceOf(AnonymousAuthenticationToken.class, anonymous);
        assertTrue(security.isAnonymous());
        assertFalse(security.isAdmin());
        // Inside doAsSystem the identity is _system_ and counts as admin. Afterwards the anonymous
        // context is back.
        security.doAsSystem(() -> {
            assertEquals("_system_", security.currentUsername());
            assertTrue(security.isAdmin() && security.isAuthenticatedAsSystem());
        });
        assertTrue(security.isAnonymous());
        Map<String, Object> anonOn = new java.util.HashMap<>();
        AccessConfigMapUtils.addAnonAccessEnabled(true, anonOn);
        access.updateConfigurationModel(anonOn);
        try {
            assertTrue(security.isAnonAccessEnabled());
            // With anonymous access on, the same login goes through the access server and still
            // counts as anonymous.
            assertInstanceOf(AccessResponseAuthentication.class, login(UserInfo.ANONYMOUS, ""));
            assertTrue(security.isAnonymous());
        } finally {
            AccessConfigMapUtils.addAnonAccessEnabled(false, anonOn);
            access.updateConfigurationModel(anonOn);
        }
    }

    @Test
    void externalUsersAreCreatedOrKeptTransient() {
        // A transient external user is not stored: findUser with false returns null and with true
        // throws.
        assertTrue(security.findOrCreateExternalAuthUser("visitor", true, false).isTransientUser());
        assertNull(security.findUser("visitor", false));
        assertThrows(UsernameNotFoundException.class, () -> security.findUser("visitor", true));
        // The created user is stored with its password disabled and an updatable profile, so an
        // empty-password login fails below.
        UserInfo created = security.findOrCreateExternalAuthUser("gh-user", false, true);
        assertTrue(created.isPasswordDisabled() && created.isUpdatableProfile() && !created.isTransientUser());
        // The token is stored as the user property basictoken and can be found by its value.
        security.createPropsToken("gh-user", "basictoken", "t0k");
        assertEquals("gh-user", program.bean(UserGroupStoreService.class)
                .findUserByProperty("basictoken", "t0k", true).getUsername());
        assertThrows(BadCredentialsException.class, () -> login("gh-user", ""));
    }

    @Test
    void apiKeyEncryptedPasswordAndPackageTokenLogins() throws Exception {
        UserGroupStoreService store = program.bean(UserGroupStoreService.class);
        assertTrue(store.addUserProperty("bob", "apiKey", "AKC-bob-key"));
        // The property added as "apiKey" is found under "APIKEY" with false, while the true form
        // of the lookup returns null.
        assertEquals("bob", store.findUserByProperty("APIKEY", "AKC-bob-key", false).getUsername());
        assertNull(store.findUserByProperty("APIKEY", "AKC-bob-key", true));
        // PropsAuthenticationToken logs in by property value. Once the property is deleted, the
        // same token fails.
        Authentication byKey = manager.authenticate(new PropsAuthenticationToken("bob", "apiKey", "AKC-bob-key", null));
        assertEquals("bob", byKey.getName());
        assertTrue(store.deleteUserProperty("bob", "apiKey"));
        assertThrows(BadCredentialsException.class,
                () -> manager.authenticate(new PropsAuthenticationToken("bob", "apiKey", "AKC-bob-key", null)));

        // The encrypted form differs from the clear password and is accepted as a password.
        String encrypted = security.createEncryptedPasswordIfNeeded(store.findUser("bob"), "bob-pw");
        assertNotEquals("bob-pw", encrypted);
        assertEquals("bob", login("bob", encrypted).getName());

        // A Docker package token is created under the system identity and is then accepted as
        // bob's password.
        String packageToken = security.callAsSystem(() -> program.bean(TokenManager.class)
                .createToken(new TokenManagerKey("bob", TokenType.DOCKER))).getToken();
        assertEquals("bob", login("bob", packageToken).getName());
    }
}
