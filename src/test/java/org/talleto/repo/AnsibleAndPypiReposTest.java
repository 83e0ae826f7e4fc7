/*
 * Starts the program against a JDK HTTP server on a random localhost port, which acts both as the
 * package upstream and as a token endpoint. It registers three remote repositories pointing at
 * that server and checks which repository types their configurations produce. The handler records
 * every request line and the decoded token form in static collections, and the tests compare these
 * exactly. The startup properties name the server's /pypi address as one that needs the packages
 * prefix, and that setting makes the PyPI repository rewrite its paths.
 */
package org.talleto.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ansible.AnsibleAddon;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.security.props.auth.model.OAuth2TokenModel;
import org.talleto.test.TestProgram;

/**
 * The package-specific remote repositories that their factories build: PyPI with the "packages/" prefix of
 * opted-in upstreams, Ansible with its token client and the single sign-on token refresh through
 * the Ansible addon.
 */
class AnsibleAndPypiReposTest {
    /**
     * Method and path of each upstream request, in arrival order. It is a thread-safe list because
     * the server handler runs on its own threads while the tests read it.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Form fields of token requests, URL-decoded and keyed by name. A later request overwrites
     * earlier values of the same name.
     */
    static final Map<String, String> tokenForm = new ConcurrentHashMap<>();
    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer upstream;
    static String base;
    static InternalRepositoryService repositoryService;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, so base must be read back after start and
        // before any repository URL is built from it.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", AnsibleAndPypiReposTest::serve);
        upstream.start();
        base = "http://localhost:" + upstream.getAddress().getPort();
        // The properties file is written into the program's etc directory before startup, so
        // prefix detection is on from the first request. The prefix list holds exactly the PyPI
        // remote's URL, base plus /pypi.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), String.join("\n",
                "artifactory.pypiUrlsToDetectPackagesPrefixEnabled=true",
                "artifactory.pypiUrlsToDetectPackagesPrefix=" + base + "/pypi", "")));
        repositoryService = program.bean(InternalRepositoryService.class);
        // Repositories are created as the system user. The generic remote exists so the addon can
        // be asked for a token on a repository of the wrong type.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.<RepoConfig>of(
                remote("pypi-remote", RepoType.Pypi, "/pypi"), remote("ansible-remote", RepoType.Ansible, "/ansible"),
                remote("generic-remote", RepoType.Generic, "/generic")), false));
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    /**
     * Builds a remote configuration whose upstream URL is the local server plus the given path,
     * for example base plus /ansible for the Ansible remote.
     */
    static RemoteRepoConfig remote(String key, RepoType type, String path) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(type);
        remote.getRepoTypeConfig().setUrl(base + path);
        return remote;
    }

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = null;
        // Only two paths have a body: the wheel under the prefixed PyPI path and the token
        // endpoint. Every other path, including /pypi/ab/foo.whl without the prefix, gets 404.
        if (path.equals("/pypi/packages/ab/foo.whl")) {
            body = "wheel".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/auth/token")) {
            // Parses the form body by splitting on ampersands and then on the first equals sign
            // only, so a value that itself contains an equals sign stays whole: refresh_token=a=b
            // keeps a=b.
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                tokenForm.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            // A fixed token answer; the test checks that its access_token and expires_in reach the
            // returned model.
            body = "{\"access_token\":\"new-access\",\"token_type\":\"Bearer\",\"expires_in\":300}"
                    .getBytes(StandardCharsets.UTF_8);
        }
        // A HEAD answer declares no body length (-1) even when the path is found, so the client
        // learns from the status alone whether the file exists.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null && !head) {
                out.write(body);
            }
        }
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs an HS256 token with subject someone and, when azp is given, an azp claim. The test
     * expects the addon to send that claim as client_id, and passing null produces a token without
     * one.
     */
    static String jwt(String azp) throws Exception {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().subject("someone");
        if (azp != null) {
            claims.claim("azp", azp);
        }
        SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.build());
        token.sign(new MACSigner(new byte[32]));
        return token.serialize();
    }

    @Test
    void pypiRepositoryAsksOptedInUpstreamsUnderPackagesAndFindsTheCacheWithoutIt() throws Exception {
        RemoteRepo<?, ?> pypi = repositoryService.remoteRepositoryByKey("pypi-remote");
        assertInstanceOf(PypiHttpRepo.class, pypi);
        // The request path has no packages/ prefix; the repository adds it only toward the
        // upstream.
        NullRequestContext context = new NullRequestContext(RepoPathFactory.create("pypi-remote", "ab/foo.whl"));
        RepoResource resource = pypi.getInfo(context);
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(context, pypi, resource)) {
            assertEquals("wheel", new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        // Exactly one HEAD for the info and one GET for the content, both under /pypi/packages/,
        // show that the prefix was added to each upstream call.
        assertEquals(List.of("HEAD /pypi/packages/ab/foo.whl", "GET /pypi/packages/ab/foo.whl"), requests);
        assertTrue(repositoryService.exists(RepoPathFactory.create("pypi-remote-cache", "ab/foo.whl")));
        requests.clear();
        // Asking again with the prefix already in the path finds the copy cached under ab/foo.whl.
        // The prefix is therefore stripped before the cache lookup, and no upstream request is
        // made.
        RepoResource prefixed = pypi.getInfo(new NullRequestContext(RepoPathFactory.create("pypi-remote",
                "packages/ab/foo.whl")));
        assertEquals("pypi-remote-cache", prefixed.getRepoKey());
        assertEquals(List.of(), requests, "the prefixed path is found in the cache under the stripped path");
    }

    @Test
    void ansibleAddonRefreshesTheSsoTokenThroughTheRepositorysTokenClient() throws Exception {
        assertInstanceOf(AnsibleHttpRepo.class, repositoryService.remoteRepositoryByKey("ansible-remote"));
        AnsibleAddon addon = program.bean(AddonsManager.class).addonByType(AnsibleAddon.class);
        String refresh = jwt("galaxy-client");
        // Posts a refresh-token grant to the given endpoint through the ansible-remote
        // repository's token client, and the server answers with the fixed token JSON.
        OAuth2TokenModel token = addon.fetchSsoToken(base + "/auth/token", refresh, "ansible-remote");
        assertEquals("new-access", token.getAccessToken());
        assertEquals(300L, token.getExpiresIn());
        // The form carries exactly three fields: the grant type, the client id taken from the
        // token's azp claim, and the refresh token itself.
        assertEquals(Map.of("grant_type", "refresh_token", "client_id", "galaxy-client", "refresh_token", refresh),
                tokenForm);

        // Each of the three failures below returns null rather than throwing: a repository of
        // another type, a token without azp, and an endpoint the server answers with 404.
        assertNull(addon.fetchSsoToken(base + "/auth/token", refresh, "generic-remote"), "not an Ansible repository");
        assertNull(addon.fetchSsoToken(base + "/auth/token", jwt(null), "ansible-remote"), "no client id in the token");
        assertNull(addon.fetchSsoToken(base + "/auth/missing", refresh, "ansible-remote"), "the server refused");
    }
}
