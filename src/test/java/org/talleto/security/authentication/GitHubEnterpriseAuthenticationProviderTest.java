/*
 * Creates user bob with a password in the sign-in server's cached users, then drives the provider
 * through fake requests bound to RequestThreadLocal. Whether the provider supports a login depends
 * on the URI of the bound request and on the OAuth settings stored at that moment. The test stores
 * those settings partway through to see the answer change for the same request. The bound request
 * and the security context are per thread and are cleared after each test.
 */
package org.talleto.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.api.security.UserGroupService;
import org.talleto.authentication.ArtifactoryBasicAuthenticationFilter;
import org.talleto.request.RequestThreadLocal;
import org.talleto.security.access.AccessResponseAuthentication;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;
import org.jfrog.access.client.model.OAuthGeneralSettings;
import org.jfrog.access.client.model.OAuthSetting;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;

/**
 * Container token logins (docker / oci "v2/token" with basic credentials, through the basic
 * authentication filter) go to the OAuth provider
 * first when OAuth is on; the OAuth add-on is not in this edition, so its handler has no token and
 * the login goes on to the internal realm.
 */
class GitHubEnterpriseAuthenticationProviderTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static AccessService access;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        access = program.bean(AccessService.class);
        access.getAccessClient().cachedUsers().createUser(UserWithGroups.builder().username("bob")
                .status(UserStatus.ENABLED).build(), "bob-pw", Set.of());
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void unbind() {
        // Both holders are thread-bound, so without this the next test run on this thread would
        // still see the last request and login.
        RequestThreadLocal.remove();
        SecurityContextHolder.clearContext();
    }

    /**
     * A dynamic proxy that answers only the request URI and the Authorization header. Every other
     * method returns null, so calling a method with a primitive return type would throw
     * NullPointerException when the null is unboxed.
     */
    static HttpServletRequest request(String uri, String user, String password) {
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password)
                .getBytes(StandardCharsets.UTF_8));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getRequestURI" -> uri;
                    // Header names are matched case-insensitively, as HTTP header names are.
                    case "getHeader" -> "Authorization".equalsIgnoreCase((String) args[0]) ? basic : null;
                    default -> null;
                });
    }

    @Test
    void containerTokenLoginAsksTheOAuthHandlerOnlyWhileOAuthIsOn() throws Exception {
        GitHubEnterpriseAuthenticationProvider provider = program.bean(GitHubEnterpriseAuthenticationProvider.class);
        AuthenticationManager manager = program.bean(AuthenticationManager.class);
        UsernamePasswordAuthenticationToken login = new UsernamePasswordAuthenticationToken("bob", "bob-pw");
        RequestThreadLocal.set(request("/artifactory/api/docker/docker-local/v2/token", "bob", "bob-pw"));
        // On a container token URI the provider still declines while no OAuth settings are stored.
        assertFalse(provider.supports(login.getClass()));

        // Once an enabled provider is stored and OAuth is turned on with it as default, the same
        // request is supported.
        access.upsertOAuthSettings(List.of(OAuthSetting.builder().name("ghe").enabled(true).providerType("GITHUB")
                .autoUserCreation(true).build()));
        access.upsertOAuthGeneralSetting(OAuthGeneralSettings.builder().enable(true).defaultSetting("ghe").build());
        assertTrue(provider.supports(login.getClass()));
        // The handler returns no token for the default provider, so an OAuth login cannot succeed
        // here.
        assertNull(program.bean(OAuthHandler.class).getCreateToken("ghe", "Basic Ym9iOmJvYi1wdw=="));
        // The provider answers null, which lets the manager try the next provider, and it does not
        // create the user.
        assertNull(provider.authenticate(new UsernamePasswordAuthenticationToken("gh-user", "pw")));
        assertNull(program.bean(UserGroupService.class).findUser("gh-user", false));
        // Through the manager the same credentials fall through to the internal realm and yield an
        // AccessResponseAuthentication.
        assertInstanceOf(AccessResponseAuthentication.class, manager.authenticate(login));
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> null);
        // The chain does nothing; what matters is the authentication the filter leaves in the
        // security context from the Basic header.
        program.bean(ArtifactoryBasicAuthenticationFilter.class).doFilter(RequestThreadLocal.getRequest(), response,
                (request, ignored) -> { });
        assertEquals("bob", SecurityContextHolder.getContext().getAuthentication().getName());

        // Only the token path counts: a catalog request on the same repository is not supported.
        RequestThreadLocal.set(request("/artifactory/api/docker/docker-local/v2/catalog", "bob", "bob-pw"));
        assertFalse(provider.supports(login.getClass()));
        // v2/token under an npm path is not a container token login either.
        RequestThreadLocal.set(request("/artifactory/api/npm/npm-local/v2/token", "bob", "bob-pw"));
        assertFalse(provider.supports(login.getClass()));
    }
}
