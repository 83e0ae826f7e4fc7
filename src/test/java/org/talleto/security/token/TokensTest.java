/*
 * Creates user bob once, then logs in with passwords or tokens and reads the resulting
 * authentication from SecurityContextHolder. That context is what the token provider and the
 * current-user checks read. Tokens are made as the system user through systemToken and then used
 * as the password of a login with an empty user name. The context is cleared after each test so
 * one test's login does not carry into the next.
 */
package org.talleto.security.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.ph.PackageHandlerCacheKey;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.authentication.OauthAuthentication;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.TokenType;
import org.talleto.security.token.exception.TokenRequestException;
import org.talleto.security.token.model.TokenUtils;
import org.talleto.security.utils.AuthenticationUtils;
import org.talleto.test.TestProgram;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;

/**
 * Tokens handed out and read by the started program: the outbound token of package handlers, the
 * token request helpers, the token classification and how token logins name their user.
 */
class TokensTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static AccessService access;
    static SecurityService security;
    static AuthenticationManager manager;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        access = program.bean(AccessService.class);
        security = program.bean(SecurityService.class);
        manager = program.bean(AuthenticationManager.class);
        access.getAccessClient().cachedUsers().createUser(UserWithGroups.builder().username("bob")
                .status(UserStatus.ENABLED).groups(List.of("readers")).build(), "bob-pw", Set.of());
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Storing the result in the context is what makes later calls see this login as the current
     * user.
     */
    static Authentication login(String user, String password) {
        Authentication authentication = manager.authenticate(new UsernamePasswordAuthenticationToken(user, password));
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authentication;
    }

    /**
     * Token creation runs as the system user, so these tokens do not depend on who is logged in.
     */
    static String systemToken(TokenSpec<?> spec) throws Exception {
        return security.callAsSystem(() -> access.createToken(spec)).getTokenValue();
    }

    @Test
    void packageHandlerTokenIsReusedOrCreatedForTheCurrentUser() {
        ArtifactoryTokenProvider provider = program.bean(ArtifactoryTokenProvider.class);
        login("bob", "bob-pw");
        // With a Basic header in the key, a new token is created for bob, and logging in with it
        // names bob.
        String created = ((AuthenticationModel) provider.getToken(
                new PackageHandlerCacheKey("bob", "Basic Ym9i", "npm-remote", TokenType.NPM))).getToken();
        assertEquals("bob", manager.authenticate(new UsernamePasswordAuthenticationToken("", created)).getName());
        // A Bearer header in the key is handed back unchanged: "Bearer bearer-1" gives bearer-1.
        assertEquals("bearer-1", ((AuthenticationModel) provider.getToken(
                new PackageHandlerCacheKey("bob", "Bearer bearer-1", "npm-remote", TokenType.NPM))).getToken());

        // Once the current login is itself a token, that token is returned, and the Bearer value
        // in the key is ignored.
        login("", created);
        assertEquals(created, ((AuthenticationModel) provider.getToken(
                new PackageHandlerCacheKey("bob", "Bearer other", "npm-remote", TokenType.NPM))).getToken());
        AuthenticationModel oauthModel = new AuthenticationModel("from-provider", null, 60);
        // An OAuth login that carries its own model gets that very model object back.
        SecurityContextHolder.getContext().setAuthentication(new OauthAuthentication("bob", null, List.of(), oauthModel));
        assertSame(oauthModel, provider.getToken(new PackageHandlerCacheKey("bob", null, "r", TokenType.DOCKER)));
    }

    @Test
    void tokenRequestValuesAreCheckedAndTurnedIntoASpec() throws Exception {
        assertEquals("bob", TokenUtils.requireUsername("bob"));
        // A blank user name is refused with the invalid_request error code.
        assertEquals("invalid_request", assertThrows(TokenRequestException.class,
                () -> TokenUtils.requireUsername(" ")).getErrorCode().getCode());
        // null falls back to the configured default expiry, while a negative value is refused.
        assertEquals(ConstantValues.accessTokenExpiresInDefault.getLong(), TokenUtils.expiresInOrDefault(null));
        assertThrows(TokenRequestException.class, () -> TokenUtils.expiresInOrDefault(-1L));
        String serviceId = access.getArtifactoryServiceId().getFormattedName();
        // A subject of the form serviceId/users/bob gives a generic spec, while a bare user name
        // gives a user spec.
        assertInstanceOf(GenericTokenSpec.class, TokenUtils.createTokenSpec(serviceId + "/users/bob"));

        TokenSpec<?> spec = TokenUtils.createTokenSpec("bob").expiresIn(TokenUtils.expiresInOrDefault(600L))
                .audience(TokenUtils.audienceToList(serviceId)).scope(TokenUtils.createScopeFromPath(List.of("libs/a")));
        assertInstanceOf(UserTokenSpec.class, spec);
        TokenUtils.assertSupportedTokenSpecForCreate(spec, serviceId);
        assertEquals(List.of("path:libs/a:read"), access.parseToken(systemToken(spec)).getScope());
        // The audience string is split on spaces into two entries, neither of which is this
        // service id.
        TokenSpec<?> foreignAudience = TokenUtils.createTokenSpec("bob").audience(TokenUtils.audienceToList("jfxr@* jfmc@*"));
        assertThrows(TokenRequestException.class, () -> TokenUtils.assertSupportedTokenSpecForCreate(foreignAudience, serviceId));
        // The same foreign audience is accepted once the token is refreshable.
        TokenUtils.assertSupportedTokenSpecForCreate(foreignAudience.refreshable(true), serviceId);
    }

    @Test
    void tokenLoginsAreClassifiedAndNamedBySubjectAndScope() throws Exception {
        String serviceId = access.getArtifactoryServiceId().getFormattedName();
        // A generic subject with this service's admin scope is classed by
        // isXrayTokenAuthentication, counts as admin, and is named by its subject.
        login("", systemToken(GenericTokenSpec.create("jfxr@01scanner").scope(List.of(serviceId + ":admin"))));
        assertTrue(AuthenticationUtils.isXrayTokenAuthentication(SecurityContextHolder.getContext().getAuthentication()));
        assertTrue(security.isAdmin());
        assertEquals("jfxr@01scanner", security.currentUsername());
        assertFalse(AuthenticationUtils.isAccessServiceTokenAuthentication());

        // This subject is classed as an access service token and gets no admin rights.
        login("", systemToken(GenericTokenSpec.create("jfac@01access")));
        assertTrue(AuthenticationUtils.isAccessServiceTokenAuthentication());
        assertFalse(security.isAdmin());

        // A user token scoped to groups is named with the token: prefix rather than the bare user
        // name.
        Authentication byGroups = login("", systemToken(UserTokenSpec.create("bob")
                .scope(List.of("applied-permissions/groups:readers"))));
        assertEquals("token:bob", byGroups.getName());
        assertFalse(AuthenticationUtils.isXrayTokenAuthentication(byGroups));
        assertTrue(AuthenticationUtils.isAccessTokenAuthentication());
        // A token scoped to applied-permissions/user is named by its user: bob.
        assertEquals("bob", login("bob", systemToken(UserTokenSpec.create("bob")
                .scope(List.of("applied-permissions/user")))).getName());
        // A password login gives a different authentication type, and the access-token check is
        // false for it.
        assertNotEquals(AccessTokenAuthentication.class, login("bob", "bob-pw").getClass());
        assertFalse(AuthenticationUtils.isAccessTokenAuthentication());
    }
}
