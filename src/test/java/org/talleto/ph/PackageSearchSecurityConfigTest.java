/*
 * Starts a program, signs in as admin and creates an npm local repository with five files, one of
 * them carrying an npm.name property. It also creates an enabled user, phuser, for the login
 * tests. The tests call the library's search, security and configuration adapters and compare the
 * results with that fixed content. The authentication tests drive the packageAuthenticationFilter
 * bean with reflective servlet proxies. The test adapter component picks its answer from ANSWERS
 * by the request's X-Ph-Test header, so each request chooses which branch of the filter runs.
 */
package org.talleto.ph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageRepoDescriptorException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageAuthenticationRequestContext;
import com.jfrog.ph.acl.service.PackageArtifactoryConfigService;
import com.jfrog.ph.acl.service.PackageAuthenticationAdapter;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageSearchArtifactService;
import com.jfrog.ph.acl.service.PackageSecurityService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.authentication.ArtifactoryAuthenticationContextFilter;
import org.talleto.authentication.context.AuthenticationContextStatus;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;

/**
 * The package library's calls on the search, security, configuration and authentication adapters of the started
 * program.
 */
class PackageSearchSecurityConfigTest {
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static PackageSearchArtifactService search;
    /**
     * Held as the implementation class; the tests call it through this type.
     */
    static PackageSecurityServiceImpl security;
    static PackageArtifactoryConfigService config;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositoryService = program.bean(InternalRepositoryService.class);
        search = program.bean(PackageSearchArtifactService.class);
        security = (PackageSecurityServiceImpl) program.bean(PackageSecurityService.class);
        config = program.bean(PackageArtifactoryConfigService.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("npm-s", RepoType.Npm)), false);
        // Each file's content is its own path, so all five have different sha2 checksums and the
        // checksum search can single out one file.
        for (String path : List.of("pkg/a/a-1.0.tgz", "pkg/a/a-1.1.tgz", "pkg/a/package.json", "pkg/b/b-1.0.tgz", "top.tgz")) {
            repositoryService.deploy(RepoPathFactory.create("npm-s", path),
                    new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
        }
        // Only a-1.1.tgz gets npm.name=a, so every property search below expects that file alone.
        program.bean(org.talleto.api.properties.PropertiesService.class).addProperties(
                RepoPathFactory.create("npm-s", "pkg/a/a-1.1.tgz"), "npm.name", Set.of("a"), false);
        // Created through the access client's cached users with password ph-pw; the token and
        // Basic-auth tests sign in as this user.
        program.bean(AccessService.class).getAccessClient().cachedUsers().createUser(UserWithGroups.builder()
                .username("phuser").status(UserStatus.ENABLED).groups(List.of("readers")).build(), "ph-pw", Set.of());
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Collected into a set, so the search result order does not affect the comparisons.
     */
    static Set<String> paths(Stream<PackageArtifact> found) {
        return found.map(a -> a.getPath()).collect(Collectors.toSet());
    }

    @Test
    void artifactSearchFindsByExtensionChildrenNameChecksumPropertyAndQuery() {
        // The extension search under pkg/a leaves out package.json. The children search lists the
        // three files of pkg/a and nothing from pkg/b.
        assertEquals(Set.of("pkg/a/a-1.0.tgz", "pkg/a/a-1.1.tgz"), paths(search.findArtifactsByExtension("npm-s", "pkg/a", "tgz")));
        assertEquals(Set.of("pkg/a/a-1.0.tgz", "pkg/a/a-1.1.tgz", "pkg/a/package.json"), paths(search.findArtifactsChildren("npm-s", "pkg/a")));
        assertEquals(Set.of("pkg/a/package.json"), paths(search.findArtifactsByExactName("npm-s", "package.json")));
        PackageArtifact b = search.findArtifactByExactPathAndName("npm-s", "pkg/b", "b-1.0.tgz").orElseThrow();
        // Because of the distinct contents, b's checksum matches only b-1.0.tgz.
        assertEquals(Set.of("pkg/b/b-1.0.tgz"), paths(search.findArtifactsBySha2Checksum("npm-s", b.getSha2())));
        List<PackageArtifact> named = search.findArtifactsByPropKeys("npm-s", "pkg/a", "npm.name").toList();
        assertEquals(List.of("pkg/a/a-1.1.tgz"), named.stream().map(PackageArtifact::getPath).toList());
        // The query is passed as a raw query string and returns only the top-level file named in
        // it.
        assertEquals(Set.of("top.tgz"), paths(search.findArtifactsByQuery(
                "items.find({\"repo\":\"npm-s\",\"name\":\"top.tgz\"})")));
        // An empty repository key is rejected with IllegalArgumentException rather than searching
        // all repositories.
        assertThrows(IllegalArgumentException.class, () -> search.findArtifactsChildren("", "pkg"));
    }

    @Test
    void propertySearchCarriesTheMatchedItemsProperties() throws Exception {
        // VALUE_CASE_INSENSITIVE lets "A" match the stored "a". The match carries the item's
        // properties as sets of values.
        var name = new com.jfrog.ph.acl.model.FilteringProperty("npm.name", "A", com.jfrog.ph.acl.model.FilteringProperty.Mode.VALUE_CASE_INSENSITIVE);
        List<PackageArtifact> found = search.findArtifactsWithProps("npm-s", "pkg/a", name, List.of(), false).toList();
        assertEquals(List.of("pkg/a/a-1.1.tgz"), found.stream().map(PackageArtifact::getPath).toList());
        assertEquals(Set.of("a"), found.getFirst().getProperties().get("npm.name"));
        // In CASE_SENSITIVE mode, "b" matches nothing under pkg/a.
        var other = new com.jfrog.ph.acl.model.FilteringProperty("npm.name", "b", com.jfrog.ph.acl.model.FilteringProperty.Mode.CASE_SENSITIVE);
        assertEquals(List.of(), search.findArtifactsWithProps("npm-s", "pkg/a", other, List.of(), false).toList());
        // Searching by property key from "pkg" reaches the nested pkg/a file.
        assertEquals(List.of("pkg/a/a-1.1.tgz"), search.findArtifactsWithPropsByPropKey("npm-s", "pkg", "npm.name")
                .map(PackageArtifact::getPath).toList());
    }

    @Test
    void securityAnswersPermissionsLoginsAndEncryption() throws Exception {
        // The admin session from start is expected to hold read, write and manage rights on npm-s.
        assertTrue(security.canRead("npm-s", "pkg/a/a-1.0.tgz") && security.canWrite("npm-s", "x") && security.canManage("npm-s", ""));
        // Inside callAsSystem the current user is "_system_". An exception thrown inside comes
        // back as a PackageException with status 500.
        assertEquals("_system_", security.callAsSystem(() -> program.bean(org.talleto.security.InternalSecurityService.class).currentUsername()));
        assertEquals(500, assertThrows(PackageException.class, () -> security.callAsSystem(() -> {
            throw new IllegalStateException("boom");
        })).getStatus());
        // Logging in with a token must leave the caller's own authentication unchanged.
        var before = SecurityContextHolder.getContext().getAuthentication();
        String token = security.loginAndGenerateAccessTokenWithBasicAuth("phuser", "ph-pw");
        assertEquals(before, SecurityContextHolder.getContext().getAuthentication());
        // The token resolves to its user until revoked and to null after. A wrong password gives a
        // PackageException with status 401.
        assertEquals("phuser", security.getUserNameByAccessTokenValue(token));
        security.revokeToken(token);
        assertEquals(null, security.getUserNameByAccessTokenValue(token));
        assertEquals(401, assertThrows(PackageException.class,
                () -> security.loginAndGenerateAccessTokenWithBasicAuth("phuser", "wrong")).getStatus());
        // A user property can be added, found by exact value, and deleted; after deletion the
        // lookup returns null.
        assertTrue(security.addUserProperty("phuser", "ph.login", "v1"));
        assertEquals("phuser", security.findUserByProperty("ph.login", "v1", true).getUsername());
        assertTrue(security.deleteUserProperty("phuser", "ph.login"));
        assertEquals(null, security.findUserByProperty("ph.login", "v1", true));
        // Encryption with the PBE key must change the text and decrypt back to it.
        String sealed = security.encryptStringWithPbeKey("secret text");
        assertNotEquals("secret text", sealed);
        assertEquals("secret text", security.decryptStringWithPbeKey(sealed));
    }

    @Test
    void repositoryConfigValuesAndWrites() throws Exception {
        // The second argument names a getter on the repository config. An unknown getter falls
        // back to the default, while an unknown repository fails with status 404.
        assertEquals("npm-s", config.getStringFromRepoConfig("npm-s", "getKey", "none"));
        assertEquals("none", config.getStringFromRepoConfig("npm-s", "getNoSuchValue", "none"));
        assertEquals(404, assertThrows(PackageRepoDescriptorException.class,
                () -> config.getStringFromRepoConfig("no-such-repo", "getKey", "x")).getStatus());
        assertEquals("{}", config.getGlobalPackageConfiguration(org.talleto.common.repo.PackageType.NPM));

        // Both writes land in the repository's package type config; markRepositoryAsNormalized
        // stores the marker key as "true", which reads back unchanged here.
        config.setPackageTypeConfigValue("npm-s", "someKey", "someValue");
        config.markRepositoryAsNormalized("npm-s");
        Map<String, String> typeConfig = config.getPackageTypeConfig("npm-s");
        assertEquals("someValue", typeConfig.get("someKey"));
        assertEquals("true", typeConfig.get("__skipNormalizationOverride"));

        // The package type is given as a lowercase string. An unknown type string is refused with
        // IllegalArgumentException, and removal answers true and leaves no stored config.
        config.createLocalRepository("npm-made", "npm", "made by the package handler");
        assertTrue(((PackageRepoServiceImpl) program.bean(PackageRepoService.class)).isLocal("npm-made"));
        assertThrows(IllegalArgumentException.class, () -> config.createLocalRepository("bad", "nosuchtype", null));
        assertTrue(config.removeRepository("npm-made"));
        assertEquals(null, repositoryService.getRepositoryConfigByKey("npm-made"));
    }

    /**
     * Maps each X-Ph-Test header value to one adapter answer. "error" carries a complete 401
     * response, "token" a token and user name, and "basic" only allows authentication, so the
     * filter must take credentials from the request itself.
     */
    static final Map<String, PackageAuthenticationRequestContext> ANSWERS = Map.of(
            "error", PackageAuthenticationRequestContext.builder().responseError(Response.status(401)
                    .header("WWW-Authenticate", "Bearer realm=\"ph\"").entity("denied").build()).build(),
            "anonymous", PackageAuthenticationRequestContext.builder().forceAnonymousRequest(true).build(),
            "token", PackageAuthenticationRequestContext.builder().authenticationAllowed(true)
                    .authorizationToken("tok").principleUserName("phuser").build(),
            "anonymousAllowed", PackageAuthenticationRequestContext.builder().anonymousRequestAllowed(true).build(),
            "basic", PackageAuthenticationRequestContext.builder().authenticationAllowed(true).build());

    /**
     * The package library's authentication adapter: answers by the request's "X-Ph-Test" header.
     */
    @Component
    static class TestAuthenticationAdapter implements PackageAuthenticationAdapter {
        @Override
        public PackageAuthenticationRequestContext getContext(HttpServletRequest request) {
            String answer = request.getHeader("X-Ph-Test");
            // No header gives an empty context, which the filter reports as NOT_HANDLED. A header
            // value that is not a key of ANSWERS gives null from the map.
            return answer == null ? PackageAuthenticationRequestContext.builder().build() : ANSWERS.get(answer);
        }
    }

    @Test
    void authenticationFilterTurnsTheAdapterAnswerIntoAnAuthenticationContext() throws Exception {
        ArtifactoryAuthenticationContextFilter filter = program.context().getBean("packageAuthenticationFilter",
                ArtifactoryAuthenticationContextFilter.class);
        Map<String, Object> sent = new HashMap<>();
        StringWriter body = new StringWriter();
        // Records status and header names in sent and collects the written body. The writer
        // flushes each line at once, so body holds the text as soon as the filter writes it.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "setStatus" -> sent.put("status", args[0]);
                    case "addHeader" -> sent.put((String) args[0], args[1]);
                    case "getWriter" -> new PrintWriter(body, true);
                    default -> null;
                });
        var error = filter.getAuthenticationContext(request("error"), response);
        assertEquals(AuthenticationContextStatus.HAS_ERROR, error.getAuthenticationStatus());
        assertEquals(401, sent.get("status"));
        assertEquals("Bearer realm=\"ph\"", sent.get("WWW-Authenticate"));
        // The error's entity, status and WWW-Authenticate header are all copied to the response,
        // and the entity arrives followed by a newline.
        assertEquals("denied\n", body.toString());
        assertEquals(AuthenticationContextStatus.FORCE_ANONYMOUS, filter.getAuthenticationContext(request("anonymous"), response).getAuthenticationStatus());
        var allowed = filter.getAuthenticationContext(request("token"), response);
        assertEquals(AuthenticationContextStatus.AUTHENTICATION_ALLOWED, allowed.getAuthenticationStatus());
        // For the token answer, the token becomes the cache key and the principal name the login
        // identifier.
        assertEquals("tok", allowed.getCacheKey());
        assertEquals("phuser", allowed.getLoginIdentifier());
        assertEquals(AuthenticationContextStatus.ANONYMOUS_ALLOWED, filter.getAuthenticationContext(request("anonymousAllowed"), response).getAuthenticationStatus());
        assertEquals(AuthenticationContextStatus.NOT_HANDLED, filter.getAuthenticationContext(request(null), response).getAuthenticationStatus());
        assertFalse(sent.containsKey("other"));
    }

    @Test
    void authenticationFilterHandsRequestsToTheBasicFilter() throws Exception {
        ArtifactoryAuthenticationContextFilter filter = program.context().getBean("packageAuthenticationFilter",
                ArtifactoryAuthenticationContextFilter.class);
        // The servlet context answers only the program-context attribute, with the program's
        // Spring context; init then finds the program through the FilterConfig proxy.
        jakarta.servlet.ServletContext servletContext = proxy(jakarta.servlet.ServletContext.class, (method, args) ->
                "getAttribute".equals(method) && org.talleto.webapp.servlet.RequestUtils.ARTIFACTORY_CONTEXT_ATTRIBUTE
                        .equals(args[0]) ? program.context() : null);
        filter.init(proxy(jakarta.servlet.FilterConfig.class, (method, args) ->
                "getServletContext".equals(method) ? servletContext : null));
        // A Basic header built from phuser:ph-pw.
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("phuser:ph-pw".getBytes(StandardCharsets.UTF_8));
        // The request carries both the Basic header and X-Ph-Test "basic". The adapter only allows
        // authentication, so the filter uses the Authorization value as cache key and its user as
        // login identifier.
        HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> switch (method) {
            case "getHeader" -> "Authorization".equals(args[0]) ? basic : "X-Ph-Test".equals(args[0]) ? "basic" : null;
            case "getMethod" -> "GET";
            case "getRequestURI", "getServletPath" -> "/api/npm/npm-s/a";
            default -> null;
        });
        // No response is passed, since this answer writes nothing to the response.
        var allowed = filter.getAuthenticationContext(request, null);
        assertEquals(basic, allowed.getCacheKey());
        assertEquals("phuser", allowed.getLoginIdentifier());

        // Clearing first means the name seen in the chain comes from the filter's own sign-in.
        // Admin is restored afterwards because the other tests expect the admin session.
        SecurityContextHolder.clearContext();
        List<String> chained = new java.util.ArrayList<>();
        filter.doFilter(request, proxy(HttpServletResponse.class, (method, args) -> null),
                (req, res) -> chained.add(SecurityContextHolder.getContext().getAuthentication().getName()));
        assertEquals(List.of("phuser"), chained);
        program.bean(SecurityService.class).authenticateAsAdmin();
    }

    /**
     * Builds a proxy whose answer gets only the method name and arguments. A null answer for a
     * boolean method becomes false and for other primitive methods 0, so callers that unbox, such
     * as isSecure or getContentLength, receive a value instead of null.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(PackageSearchSecurityConfigTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    Object result = answer.apply(method.getName(), args);
                    Class<?> returns = method.getReturnType();
                    return result != null || !returns.isPrimitive() ? result
                            : returns == boolean.class ? false : returns == void.class ? null : 0;
                });
    }

    /**
     * A request whose only non-null header is X-Ph-Test; a null answer means the header is absent,
     * which the adapter treats as no answer.
     */
    static HttpServletRequest request(String answer) {
        return proxy(HttpServletRequest.class, (method, args) ->
                "getHeader".equals(method) && "X-Ph-Test".equals(args[0]) ? answer : null);
    }
}
