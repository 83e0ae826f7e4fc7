/*
 * Checks a generic remote repository, its cache, and a virtual repository over a local repository
 * and the remote. The upstream is a JDK HTTP server that serves three fixed files under /upstream
 * and records method, path and the X-Test-Hook header of each request. A component interceptor
 * nested here marks outgoing requests with that header, refuses paths under blocked/ and records
 * finished downloads under org/lib/lib. The tests read both its records and the server's. Setup
 * authenticates as admin on the test thread and creates all three repositories in one bulk call.
 */
package org.talleto.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpRequestBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.security.SecurityService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.NullRequestContext;
import org.talleto.request.RemoteRequestException;
import org.talleto.request.Request;
import org.talleto.resource.FileResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.test.TestProgram;

class RemoteAndVirtualReposTest {
    /**
     * Method, path and X-Test-Hook value of each upstream request; the value reads null when the
     * header is absent.
     */
    static final List<String> upstreamRequests = new CopyOnWriteArrayList<>();
    /**
     * blocked/x.jar exists upstream, so a refusal for it comes from the interceptor, not from a
     * 404.
     */
    static final Map<String, String> upstreamFiles = Map.of("/upstream/org/lib/lib-1.0.jar", "library bytes",
            "/upstream/org/lib/other.jar", "other bytes", "/upstream/blocked/x.jar", "never served");
    static HttpServer upstream;
    static TestProgram program;
    static InternalRepositoryService repositoryService;

    @BeforeAll
    static void start(@TempDir File homeDir) throws IOException {
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/upstream/", exchange -> {
            upstreamRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test-Hook"));
            String content = upstreamFiles.get(exchange.getRequestURI().getPath());
            // Missing paths get 404 with no body, and HEAD answers never carry one.
            byte[] body = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(content == null ? 404 : 200, head || content == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        upstream.start();
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        repositoryService = program.bean(InternalRepositoryService.class);
        // only an admin may create repositories
        program.bean(SecurityService.class).authenticateAsAdmin();
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("up-remote");
        remote.setPackageType(RepoType.Generic);
        // The URL ends in /upstream, matching the server's only context, so the repository path
        // org/lib/lib-1.0.jar is requested as /upstream/org/lib/lib-1.0.jar.
        remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/upstream");
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("up-virtual");
        virtual.setPackageType(RepoType.Generic);
        // Members are listed local first, then remote; the virtual test relies on this order when
        // both could answer.
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("up-local", "up-remote"));
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("up-local", RepoType.Generic), remote, virtual), false);
    }

    @AfterAll
    static void stop() {
        // Clears the authentication that setup placed in the test thread's security context.
        SecurityContextHolder.clearContext();
        program.close();
        upstream.stop(0);
    }

    /**
     * Closes the handle through try-with-resources once the content is read.
     */
    static String read(ResourceStreamHandle handle) throws IOException {
        try (handle) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static NullRequestContext request(String repoKey, String path) {
        return new NullRequestContext(RepoPathFactory.create(repoKey, path));
    }

    @Test
    void remoteRepositoryDownloadsFromUpstreamAndKeepsTheFileInItsCache() throws Exception {
        RemoteRepo<?, ?> remote = repositoryService.remoteRepositoryByKey("up-remote");
        NullRequestContext context = request("up-remote", "org/lib/lib-1.0.jar");
        RepoResource found = remote.getInfo(context);
        // A first lookup yields a remote resource; a later lookup yields a file resource from the
        // cache.
        assertInstanceOf(RemoteRepoResource.class, found);
        assertEquals("library bytes", read(repositoryService.getResourceStreamHandle(context, remote, found)));
        // Both calls carry "hooked", showing the interceptor ran before each outgoing request.
        assertEquals(List.of("HEAD /upstream/org/lib/lib-1.0.jar hooked", "GET /upstream/org/lib/lib-1.0.jar hooked"),
                upstreamRequests.subList(0, 2));

        RepoPath cached = RepoPathFactory.create("up-remote-cache", "org/lib/lib-1.0.jar");
        assertTrue(repositoryService.exists(cached));
        // Reported under the remote repository's key, up-remote, rather than the cache key where
        // the file was stored.
        assertEquals(remoteHookedKeys, List.of("up-remote:org/lib/lib-1.0.jar"), "told under the remote repository");
        upstreamRequests.clear();
        // The same context now resolves to the cached file, and reading it makes no upstream
        // request.
        RepoResource again = remote.getInfo(context);
        assertInstanceOf(FileResource.class, again);
        assertEquals("library bytes", read(repositoryService.getResourceStreamHandle(context, remote, again)));
        assertEquals(List.of(), upstreamRequests);
    }

    @Test
    void missingAndRefusedRemotePathsAreNotFound() {
        RemoteRepo<?, ?> remote = repositoryService.remoteRepositoryByKey("up-remote");
        upstreamRequests.clear();
        assertFalse(remote.getInfo(request("up-remote", "org/lib/missing.jar")).isFound());
        assertFalse(remote.getInfo(request("up-remote", "org/lib/missing.jar")).isFound());
        // The second lookup of the same missing path is answered without contacting the upstream.
        assertEquals(1, upstreamRequests.size(), "a missed path is remembered");

        // The interceptor refuses blocked/ paths, and the resulting unfound resource carries
        // status 403.
        RepoResource refused = remote.getInfo(request("up-remote", "blocked/x.jar"));
        assertFalse(refused.isFound());
        assertEquals(403, ((org.talleto.resource.UnfoundRepoResource) refused).getStatusCode());
        // Builds a remote resource for gone.jar directly, skipping the lookup. The stream request
        // therefore reaches the upstream, gets 404 and surfaces as a RemoteRequestException
        // carrying that code.
        RemoteRequestException failed = assertThrows(RemoteRequestException.class, () -> repositoryService
                .getResourceStreamHandle(request("up-remote", "gone.jar"), remote,
                        new RemoteRepoResource(new FileResource(new org.talleto.model.fs.FileInfoImpl(
                                RepoPathFactory.create("up-remote", "gone.jar"))).getInfo(), null)));
        assertEquals(404, failed.getRemoteReturnCode());
    }

    @Test
    void virtualRepositoryServesFilesThroughItsMembers() throws Exception {
        // Deploys into the local member so the virtual repository finds the file there first.
        repositoryService.deploy(RepoPathFactory.create("up-local", "org/app/app.txt"),
                new ByteArrayInputStream("local bytes".getBytes(StandardCharsets.UTF_8)));
        VirtualRepo virtual = repositoryService.virtualRepositoryByKey("up-virtual");

        NullRequestContext local = request("up-virtual", "org/app/app.txt");
        RepoResource fromLocal = virtual.getInfo(local);
        assertEquals("up-local", fromLocal.getRepoKey());
        assertEquals("local bytes", read(repositoryService.getResourceStreamHandle(local, virtual, fromLocal)));

        NullRequestContext remote = request("up-virtual", "org/lib/other.jar");
        RepoResource fromRemote = virtual.getInfo(remote);
        assertEquals("up-remote", fromRemote.getRepoKey());
        assertEquals("other bytes", read(repositoryService.getResourceStreamHandle(remote, virtual, fromRemote)));
        assertTrue(repositoryService.exists(RepoPathFactory.create("up-remote-cache", "org/lib/other.jar")));
        // Once the file is downloaded, the virtual lookup resolves to the remote's cache rather
        // than the remote itself.
        assertEquals("up-remote-cache", virtual.getInfo(remote).getRepoKey());
        // A path present in neither member is not found.
        assertFalse(virtual.getInfo(request("up-virtual", "org/none.jar")).isFound());
    }

    /**
     * Paths of remote downloads recorded by the interceptor, each written as repository key and
     * path.
     */
    static final List<String> remoteHookedKeys = new CopyOnWriteArrayList<>();

    /**
     * Marks the outgoing requests, refuses paths under "blocked/" and records the downloads.
     */
    @Component
    static class TestRemoteInterceptor implements RemoteRepoInterceptor {
        @Override
        public boolean isRemoteDownloadAllowed(org.talleto.model.RemoteRepoConfig repoConfig, RepoPath remoteRepoPath) {
            // Refusal depends only on the path inside the repository, so blocked/ paths are
            // refused in every repository.
            return !remoteRepoPath.getPath().startsWith("blocked/");
        }

        @Override
        public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, Request incomingRequest,
                HeadersMultiMap headers, RepoPath repoPath) {
            outgoingRequest.addHeader("X-Test-Hook", "hooked");
        }

        @Override
        public void afterRemoteDownload(RepoResource remoteResource) {
            // Records only org/lib/lib paths, so other downloads, such as other.jar through the
            // virtual repository, leave the list unchanged.
            if (remoteResource.getRepoPath().getPath().startsWith("org/lib/lib")) {
                remoteHookedKeys.add(remoteResource.getRepoPath().toString());
            }
        }
    }
}
