/*
 * Joins the download and upload engines against a local HTTP server standing in for a remote
 * repository. That server records the first value of each request header and answers 200 with
 * CONTENT, sending no body for HEAD. Setup enables the controlled cache, creates the admin user
 * carol, and configures a local repository that excludes *.exe plus a remote repository pointing
 * at the server with context sending on. It then uploads app/app.txt once, and every local
 * download test depends on that file. The security context is cleared after each test, so each
 * test logs in again first. Every call turns its JerseyArtifactoryResponse into a Response so the
 * test can check its status, entity and headers.
 */
package org.talleto.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.jfrog.storage.binstore.ifc.ManualRedirectType;
import org.jfrog.storage.binstore.ifc.RedirectType;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.request.UploadService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequestBuilder;
import org.talleto.request.DownloadRequestContext;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

/**
 * The download and upload engines as the program joins them: uploads and downloads with their permission and
 * not-found answers, stored files read through their binary element, remote files fetched with the
 * user's context, and the controlled-cache and caching-proxy redirects.
 */
class DownloadServiceImplTest {
    /**
     * Used both as the uploaded file and as the upstream's body; its SHA-1 is what the redirect
     * tests expect in the Location key.
     */
    static final byte[] CONTENT = "engine bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Written by the HTTP server's handler thread and read by the test thread, hence the
     * concurrent map; each request overwrites earlier values of the same header name.
     */
    static final Map<String, String> upstreamHeaders = new ConcurrentHashMap<>();
    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer upstream;
    static DownloadService downloads;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later to build the remote
        // URL; a backlog of 0 uses the system default.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", exchange -> {
            exchange.getRequestHeaders().forEach((name, values) -> upstreamHeaders.put(name, values.getFirst()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 tells the HTTP server there is no body, which suits HEAD; GET gets
            // the exact content length.
            exchange.sendResponseHeaders(200, head ? -1 : CONTENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(CONTENT);
                }
            }
        });
        upstream.start();
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.artifactControlledCacheEnabled=true\nartifactory.artifactCacheControllerEnabled=true\n"));
        downloads = program.bean(DownloadService.class);
        AccessService access = program.bean(AccessService.class);
        // The admin property keeps permissions from blocking carol; "carol-pw" is the password
        // login() authenticates with.
        access.getAccessClient().cachedUsers().createUser(UserWithGroups.builder().username("carol").email("carol@test")
                .status(UserStatus.ENABLED).groups(List.of()).build(), "carol-pw", Set.of(BuiltInUserProperty.artifactory_admin));
        LocalRepoConfig local = LocalRepoConfig.create("eng-local", RepoType.Generic);
        // This exclusion is why uploading tool.exe later answers 403.
        local.getBaseConfig().setExcludesPattern("**/*.exe");
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("eng-remote");
        remote.setPackageType(RepoType.Generic);
        // The handler is bound to "/", so any path under /up is answered with the same content.
        remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/up");
        // With context sending on, the upstream receives the user and email headers that the
        // remote test checks.
        remote.getRepoTypeConfig().setSendContext(true);
        // Runs as system because no user is logged in yet at this point.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.<RepoConfig>of(local, remote), false));
        // The setup upload needs a logged-in user, since the refusal test shows an anonymous
        // upload gets 403.
        login();
        assertEquals(201, upload("eng-local", "app/app.txt", CONTENT).getStatus());
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    @AfterEach
    void logout() {
        // The security context is per thread, so clearing it makes the next test start anonymous
        // unless it logs in.
        SecurityContextHolder.clearContext();
    }

    static void login() {
        // Authentication fails with an exception on wrong credentials, so a bad password would
        // stop setup at once.
        SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken("carol", "carol-pw")));
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The upload service writes its status into the response object instead of returning it;
     * build() turns that into a Response.
     */
    static Response upload(String repoKey, String path, byte[] content) throws Exception {
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
        program.bean(UploadService.class).upload(new ArtifactoryDeployRequestBuilder(RepoPathFactory.create(repoKey, path))
                .inputStream(new ByteArrayInputStream(content)).build(), response);
        return response.build();
    }

    static Response download(InternalArtifactoryRequest request) throws IOException {
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
        downloads.process(request, response);
        return response.build();
    }

    /**
     * Headers come as name/value pairs; an odd count would index past the array at headers[i + 1].
     */
    static InternalArtifactoryRequest request(String repoKey, String path, String... headers) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(RepoPathFactory.create(repoKey, path));
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    @Test
    void uploadedFileIsDownloadedFromTheBinaryStore() throws Exception {
        login();
        Response response = download(request("eng-local", "app/app.txt"));
        assertEquals(200, response.getStatus());
        assertArrayEquals(CONTENT, (byte[]) response.getEntity());
        // The content type is expected to follow from the .txt extension of the stored file.
        assertEquals("text/plain", response.getHeaderString("Content-Type"));
    }

    @Test
    void uploadsAndDownloadsAnswerWithTheirRefusals() throws Exception {
        login();
        assertEquals(404, upload("no-such-repo", "a.txt", CONTENT).getStatus());
        assertEquals(403, upload("eng-local", "tool.exe", CONTENT).getStatus(), "excluded by the repository");
        assertEquals(404, download(request("no-such-repo", "a.txt")).getStatus());
        assertEquals(404, download(request("eng-local", "app/none.txt")).getStatus());
        // The logged-in refusals come first; after clearing the context, the same stored file that
        // downloads for carol answers 403.
        SecurityContextHolder.clearContext();
        assertEquals(403, upload("eng-local", "anon.txt", CONTENT).getStatus());
        assertEquals(403, download(request("eng-local", "app/app.txt")).getStatus());
    }

    @Test
    void remoteFileIsFetchedWithTheUsersContextAndCached() throws Exception {
        login();
        Response response = download(request("eng-remote", "lib/x.bin"));
        assertEquals(200, response.getStatus());
        assertArrayEquals(CONTENT, (byte[]) response.getEntity());
        // The upstream saw carol's name and email because the remote repository sends the user's
        // context.
        assertEquals("carol", upstreamHeaders.get("X-artifactory-user"));
        assertEquals("carol@test", upstreamHeaders.get("X-artifactory-email"));
        // A fetched remote file is expected under the repository key with "-cache" appended.
        assertTrue(program.bean(InternalRepositoryService.class).exists(RepoPathFactory.create("eng-remote-cache", "lib/x.bin")));
    }

    @Test
    void binaryElementCarriesChecksumsAndTheRedirectHeaders() throws Exception {
        login();
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        RepoPath path = RepoPathFactory.create("eng-local", "app/app.txt");
        Repo<?, ?> repo = repositories.repositoryByKey("eng-local");
        // The redirect-group request header must reach the binary element's REDIRECT_GROUP header.
        DownloadRequestContext context = new DownloadRequestContext(request("eng-local", "app/app.txt",
                "x-binstore-redirect-group", "group-1"));
        RepoResource resource = repo.getInfo(context);
        // With a DIRECT redirect type, the element's sign-URL type header reads "DIRECT".
        BinaryElement element = program.bean(BinaryElementFactory.class).getBinaryElement(context, repo, resource,
                ManualRedirectType.DEFAULT, RedirectType.DIRECT);
        assertEquals(DigestUtils.sha1Hex(CONTENT), element.getSha1());
        assertEquals(CONTENT.length, element.getLength());
        Map<String, String> headers = element.getHeaders();
        assertEquals(path.getId(), headers.get(BinaryElementHeaders.REPO_PATH_ID.getHeaderName()));
        assertEquals("carol", headers.get(BinaryElementHeaders.USERNAME.getHeaderName()));
        assertEquals("local", headers.get(BinaryElementHeaders.REPO_TYPE.getHeaderName()));
        assertEquals("generic", headers.get(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName()));
        assertEquals("eng-local", headers.get(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName()));
        assertEquals("group-1", headers.get(BinaryElementHeaders.REDIRECT_GROUP.getHeaderName()));
        assertEquals("DIRECT", headers.get(BinaryElementHeaders.SIGN_URL_TYPE.getHeaderName()));
        assertEquals("false", headers.get(BinaryElementHeaders.SKIP_CONTENT_DISPOSITION.getHeaderName()));
    }

    @Test
    void controlledCacheValidationIsRedirectedToTheStoredChecksum() throws Exception {
        login();
        Response response = download(request("eng-local", "app/app.txt", "X-JFrog-Cache-Request", "validate"));
        assertEquals(302, response.getStatus());
        // A validate cache request is answered with a redirect to the same path, with the stored
        // SHA-1 as the key query parameter.
        assertEquals("/artifactory/eng-local/app/app.txt?key=" + DigestUtils.sha1Hex(CONTENT),
                response.getHeaderString("Location"));
        InternalArtifactoryRequest range = request("eng-local", "app/app.txt", "X-JFrog-Cache-Request", "validate",
                "Range", "bytes=0-1");
        // Adding a Range header to the same validate request gets a 200 instead of the redirect.
        assertEquals(200, download(range).getStatus(), "range requests are served");
    }

    @Test
    void cachingProxyClientsAreRedirectedUnlessTheyComeFromTheProxy() throws Exception {
        login();
        Response response = download(request("eng-local", "app/app.txt", "X-JFrog-Controlled-Cache", "yes"));
        assertEquals(302, response.getStatus());
        // The redirect adds an origin query parameter ahead of the key.
        assertEquals("/artifactory/eng-local/app/app.txt?origin=JFrog-controlled-cache&key=" + DigestUtils.sha1Hex(CONTENT),
                response.getHeaderString("Location"));
        // A request that already carries the origin header is served directly instead of being
        // redirected again.
        assertEquals(200, download(request("eng-local", "app/app.txt", "X-JFrog-Controlled-Cache", "yes",
                "X-JFrog-Origin", "JFrog-controlled-cache")).getStatus());
    }
}
