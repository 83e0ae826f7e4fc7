/*
 * Starts one local HTTP server as an npm upstream and one program for the whole class, then
 * defines local, remote and virtual npm repositories plus a generic trash target. Every test calls
 * the adapter implementations directly. All tests share the static program, repositories and the
 * artifact deployed in setup. Each test writes under its own paths, so no test depends on
 * another's leftovers or on run order. Results are checked either through the adapters themselves
 * or through the repository service helpers.
 */
package org.talleto.ph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMultimap;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageDownloadContext;
import com.jfrog.ph.acl.model.PackageUploadContextImpl;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageUploadService;
import com.sun.net.httpserver.HttpServer;
import jakarta.ws.rs.core.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.test.TestProgram;

/**
 * The package library's calls on the artifact, upload and repository adapters, made on npm repositories of the
 * started program: downloads and reads from local, remote and virtual repositories, uploads, stores into the
 * remote cache and virtual repository, repository facts, item operations and properties.
 */
class PackageArtifactAdaptersTest {
    /**
     * Upstream stub bound to a free port. It serves only /npm/up/up-1.0.tgz and answers 404 for
     * everything else.
     */
    static HttpServer upstream;
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    /**
     * The beans are cast to their implementation types during setup, so setup fails at once if the
     * program wires different classes.
     */
    static PackageArtifactServiceImpl artifacts;
    static PackageUploadServiceImpl uploads;
    static PackageRepoServiceImpl repos;

    @BeforeAll
    static void start(@TempDir File homeDir) throws IOException {
        // Port 0 lets the system choose a free port, which is read back to build the remote
        // repository URL.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/npm/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/npm/up/up-1.0.tgz");
            byte[] body = "upstream tgz".getBytes(StandardCharsets.UTF_8);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 sends headers with no body, used for HEAD and for 404. Otherwise the
            // exact body length is declared.
            exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : body.length);
            // Closing the response body stream completes the exchange on every path, including
            // 404.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found && !head) {
                    out.write(body);
                }
            }
        });
        upstream.start();
        program = TestProgram.start(homeDir);
        // The test thread is authenticated as admin before any repository or configuration call
        // below.
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositoryService = program.bean(InternalRepositoryService.class);
        artifacts = (PackageArtifactServiceImpl) program.bean(PackageArtifactService.class);
        uploads = (PackageUploadServiceImpl) program.bean(PackageUploadService.class);
        repos = (PackageRepoServiceImpl) program.bean(PackageRepoService.class);
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("npm-remote");
        // The descriptor RepoType is fully qualified because the imported RepoType is the other
        // one, used for RepoInfo.
        remote.setPackageType(org.talleto.descriptor.repo.RepoType.Npm);
        remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/npm");
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("npm-virtual");
        virtual.setPackageType(org.talleto.descriptor.repo.RepoType.Npm);
        // Member order is npm-local then npm-remote. getSubRepositories is later asserted to
        // return exactly this order.
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("npm-local", "npm-remote"));
        // The virtual repository's default deployment target, which repositoryFacts reads back.
        virtual.getRepoTypeConfig().setDefaultDeploymentRepoRef("npm-local");
        // auto-trashcan is a generic local repository. The last test expects atomically undeployed
        // items to reappear in it under the same paths.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("npm-local", org.talleto.descriptor.repo.RepoType.Npm),
                LocalRepoConfig.create("npm-other", org.talleto.descriptor.repo.RepoType.Npm), remote, virtual,
                LocalRepoConfig.create("auto-trashcan", org.talleto.descriptor.repo.RepoType.Generic)), false);
        // Shared fixture for the download and read tests. Its content "local tgz" is 9 bytes,
        // which the length assertion relies on.
        deploy("npm-local", "pkg/a-1.0.tgz", "local tgz");
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    static void deploy(String repoKey, String path, String content) {
        repositoryService.deploy(RepoPathFactory.create(repoKey, path), bytes(content));
    }

    /**
     * A fresh stream each call, since an uploaded or deployed stream is read once.
     */
    static InputStream bytes(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Try-with-resources on the parameter closes the stream after it is read fully as UTF-8,
     * including streams handed out by the adapters.
     */
    static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static boolean exists(String repoKey, String path) {
        return repositoryService.exists(RepoPathFactory.create(repoKey, path));
    }

    @Test
    void downloadGoesThroughTheDownloadFlow() throws Exception {
        // The download flow returns a Response whose entity is the raw byte array. A missing path
        // comes back as a 404 Response rather than an exception.
        Response found = artifacts.download(new PackageDownloadContext("npm-local", "pkg/a-1.0.tgz"));
        assertEquals(200, found.getStatus());
        assertArrayEquals("local tgz".getBytes(StandardCharsets.UTF_8), (byte[]) found.getEntity());
        assertEquals(404, artifacts.download(new PackageDownloadContext("npm-local", "pkg/none.tgz")).getStatus());

        // downloadFromRemoteCache rejects with status 400 both the cache key itself and a local
        // repository key. Only the remote repository key is accepted, as the read test shows once
        // the item is cached.
        PackageException cacheKey = assertThrows(PackageException.class,
                () -> artifacts.downloadFromRemoteCache(new PackageDownloadContext("npm-remote-cache", "up/up-1.0.tgz")));
        assertEquals(400, cacheKey.getStatus());
        assertEquals(400, assertThrows(PackageException.class,
                () -> artifacts.downloadFromRemoteCache(new PackageDownloadContext("npm-local", "x"))).getStatus());
    }

    @Test
    void readsArtifactsAndStreamsFromLocalAndRemoteRepositories() throws Exception {
        PackageArtifact artifact = artifacts.getArtifact("npm-local", "pkg/a-1.0.tgz");
        assertEquals("pkg/a-1.0.tgz", artifact.getPath());
        assertEquals(PackageType.NPM, artifact.getPackageType());
        // 9 is the UTF-8 byte length of "local tgz".
        assertEquals(9, artifact.getLength());
        assertEquals("local tgz", read(artifacts.getStream("npm-local", "pkg/a-1.0.tgz")));
        assertThrows(PackageNotFoundException.class, () -> artifacts.getArtifact("npm-local", "pkg/none.tgz"));
        // An unknown repository raises the repository-not-found exception, distinct from the
        // item-not-found one above.
        assertThrows(PackageRepoNotFoundException.class, () -> artifacts.getStream("no-such-repo", "x"));

        // Reading through the remote key fetches from the stub upstream, and the fetched file is
        // then found stored in npm-remote-cache under the same path.
        assertEquals("upstream tgz", read(artifacts.getStream("npm-remote", "up/up-1.0.tgz")));
        assertTrue(exists("npm-remote-cache", "up/up-1.0.tgz"));
        // A 404 from the upstream surfaces as PackageNotFoundException.
        assertThrows(PackageNotFoundException.class, () -> artifacts.getStream("npm-remote", "up/none.tgz"));
        // The item was cached by the read above, and downloading it through the remote key answers
        // 200.
        assertEquals(200, artifacts.downloadFromRemoteCache(new PackageDownloadContext("npm-remote", "up/up-1.0.tgz")).getStatus());
    }

    @Test
    void remoteHttpRequestPassesThroughTheRemoteRepository() throws Exception {
        String url = "http://localhost:" + upstream.getAddress().getPort() + "/npm/up/up-1.0.tgz";
        // The request goes out through the remote repository's HTTP client. The response is closed
        // by the try block after its body is read.
        try (CloseableHttpResponse response = artifacts.executeRemoteHttpRequest("npm-remote", new HttpGet(url))) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("upstream tgz", read(response.getEntity().getContent()));
        }
        // A local repository cannot carry a remote request, and the adapter reports 404 through
        // the exception's status.
        assertEquals(404, assertThrows(PackageException.class,
                () -> artifacts.executeRemoteHttpRequest("npm-local", new HttpGet(url))).getStatus());
        // An extra remote repository with the same upstream URL but marked offline. Its request
        // fails with 404 even though the upstream would answer 200.
        RemoteRepoConfig offline = new RemoteRepoConfig();
        offline.setKey("npm-offline");
        offline.setPackageType(org.talleto.descriptor.repo.RepoType.Npm);
        offline.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/npm");
        offline.getRepoTypeConfig().setOffline(true);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(offline), false);
        assertTrue(repos.isRemoteRepoOffline("npm-offline"));
        assertEquals(404, assertThrows(PackageException.class,
                () -> artifacts.executeRemoteHttpRequest("npm-offline", new HttpGet(url))).getStatus());
    }

    @Test
    void uploadDeploysToLocalAndStoresIntoRemoteCacheAndVirtual() throws Exception {
        // Uploading to a local key deploys the content, which is then readable back through the
        // artifact adapter.
        uploads.upload(new PackageUploadContextImpl("npm-local", "up/b-1.0.tgz").setContent(bytes("uploaded")));
        assertEquals("uploaded", read(artifacts.getStream("npm-local", "up/b-1.0.tgz")));
        // The upload adapter also accepts the remote cache key directly as a target.
        uploads.upload(new PackageUploadContextImpl("npm-remote-cache", "up/c-1.0.tgz").setContent(bytes("cached")));
        assertTrue(exists("npm-remote-cache", "up/c-1.0.tgz"));

        // The V2 variant returns the stored artifact. The stored metadata is then readable only
        // through the virtual-cache getters.
        PackageArtifact stored = uploads.uploadToVirtualOrRemoteCacheV2("npm-virtual", ".npm/meta.json", bytes("{}"));
        assertEquals(".npm/meta.json", stored.getPath());
        assertEquals("{}", read(artifacts.getStreamFromVirtualCache("npm-virtual", ".npm/meta.json")));
        assertEquals(PackageType.NPM, artifacts.getArtifactFromVirtualCache("npm-virtual", ".npm/meta.json").getPackageType());
        assertThrows(PackageNotFoundException.class, () -> artifacts.getStreamFromVirtualCache("npm-virtual", "none.json"));
        // The non-V2 variant refuses a local repository with status 400 and an unknown key with
        // the repository-not-found exception.
        assertEquals(400, assertThrows(PackageException.class,
                () -> uploads.uploadToVirtualOrRemoteCache("npm-local", "x.tgz", bytes("x"))).getStatus());
        assertThrows(PackageRepoNotFoundException.class,
                () -> uploads.uploadToVirtualOrRemoteCache("no-such-repo", "x.tgz", bytes("x")));
    }

    @Test
    void repositoryFacts() throws Exception {
        // RepoInfo is compared by value, as a pair of repository kind and package type.
        assertEquals(new RepoInfo(RepoType.LOCAL, PackageType.NPM), repos.getRepoInfo("npm-local"));
        assertEquals(RepoType.REMOTE, repos.getRepoInfo("npm-remote").repoType());
        assertEquals(RepoType.VIRTUAL, repos.getRepoInfo("npm-virtual").repoType());
        assertThrows(PackageRepoNotFoundException.class, () -> repos.getRepoInfo("no-such-repo"));
        assertEquals(PackageType.NPM, repos.getPackageType("npm-virtual"));
        assertTrue(repos.isLocal("npm-local") && repos.isRemote("npm-remote") && repos.isVirtual("npm-virtual"));
        assertFalse(repos.isRemote("npm-local"));
        // In this setup the cache key is the remote key with "-cache" appended.
        assertEquals("npm-remote-cache", repos.getRemoteCacheRepoKey("npm-remote"));
        // A virtual repository answers with its configured default, while a local repository
        // answers with its own key.
        assertEquals("npm-local", repos.getDefaultDeploymentRepoKey("npm-virtual"));
        assertEquals("npm-other", repos.getDefaultDeploymentRepoKey("npm-other"));
        assertEquals("http://localhost:" + upstream.getAddress().getPort() + "/npm", repos.getRemoteRepoBaseUrl("npm-remote"));
        // Only the two npm local repositories match. auto-trashcan is generic, and remote or
        // virtual repositories, including npm-offline if that test ran first, are of another kind.
        assertEquals(Set.of("npm-local", "npm-other"), repos.getAllReposByType(PackageType.NPM, RepoType.LOCAL).stream()
                .map(r -> r.getKey()).collect(java.util.stream.Collectors.toSet()));
    }

    @Test
    void copyMoveAndUndeployItems() throws Exception {
        deploy("npm-local", "ops/one.tgz", "one");
        // Copy leaves the source in place. The next assertion checks both ends.
        repos.copy("npm-local", "npm-other", "ops/one.tgz", "copied/one.tgz");
        assertTrue(exists("npm-other", "copied/one.tgz") && exists("npm-local", "ops/one.tgz"));
        // A move within one repository acts as a rename, and the old path is gone afterwards.
        repos.move("npm-other", "npm-other", "copied/one.tgz", "moved/one.tgz");
        assertTrue(exists("npm-other", "moved/one.tgz"));
        assertFalse(exists("npm-other", "copied/one.tgz"));
        repos.undeployArtifact("npm-other", "moved/one.tgz");
        assertFalse(exists("npm-other", "moved/one.tgz"));
        // existLocally is checked on the copy's untouched source in npm-local.
        assertTrue(repos.existLocally("npm-local", "ops/one.tgz"));
    }

    @Test
    void itemPropertiesAreSetAddedReadAndRemoved() throws Exception {
        deploy("npm-local", "props/p.tgz", "p");
        // setAttributes replaces only the keys it is given. Setting npm.version to 2.0 later
        // leaves npm.name and the added npm.keywords as they were.
        repos.setAttributes("npm-local", "props/p.tgz", ImmutableMultimap.of("npm.name", "p", "npm.version", "1.0"));
        repos.addAttribute("npm-local", "props/p.tgz", "npm.keywords", Set.of("a", "b"));
        repos.setAttributes("npm-local", "props/p.tgz", ImmutableMultimap.of("npm.version", "2.0"));
        Map<String, Collection<String>> read = repos.getAttributes("npm-local", "props/p.tgz");
        assertEquals(Set.of("p"), Set.copyOf(read.get("npm.name")));
        assertEquals(Set.of("2.0"), Set.copyOf(read.get("npm.version")));
        assertEquals(Set.of("a", "b"), Set.copyOf(read.get("npm.keywords")));

        // Removing with a value set drops only those values ("a" of a, b). Removing with null
        // drops the whole key.
        repos.removeAttributes("npm-local", "props/p.tgz", "npm.keywords", Set.of("a"));
        repos.removeAttributes("npm-local", "props/p.tgz", "npm.name", null);
        read = repos.getAttributes("npm-local", "props/p.tgz");
        assertEquals(Set.of("b"), Set.copyOf(read.get("npm.keywords")));
        assertFalse(read.containsKey("npm.name"));
        // The item is put into the remote cache first. Attributes set through the remote key are
        // then read back from the cache key.
        uploads.upload(new PackageUploadContextImpl("npm-remote-cache", "up/d-1.0.tgz").setContent(bytes("d")));
        repos.setAttributes("npm-remote", "up/d-1.0.tgz", ImmutableMultimap.of("k", "v"));
        assertEquals(List.of("v"), List.copyOf(repos.getAttributes("npm-remote-cache", "up/d-1.0.tgz").get("k")));
        // The virtual repository holds no such item itself, so reading its attributes fails with
        // not-found.
        assertThrows(PackageNotFoundException.class, () -> repos.getAttributes("npm-virtual", "props/p.tgz"));
    }

    @Test
    void virtualMetadataCacheIsZappedOrEvictedAndUndeployIsAtomic() throws Exception {
        // Two metadata files are stored in the virtual repository's cache so one can be zapped and
        // the other undeployed separately.
        uploads.uploadToVirtualOrRemoteCacheV2("npm-virtual", ".npm/z/package.json", bytes("{\"z\":1}"));
        uploads.uploadToVirtualOrRemoteCacheV2("npm-virtual", ".npm/y/package.json", bytes("{\"y\":1}"));
        assertTrue(repos.existLocally("npm-virtual", ".npm/z/package.json"));
        // Zapping is called with the member key npm-local and the folder .npm/z. It removes the
        // virtual repository's cached file under that folder, while .npm/y stays until it is
        // undeployed below.
        repos.zapVirtualMetadataCache("npm-local", ".npm/z");
        assertFalse(repos.existLocally("npm-virtual", ".npm/z/package.json"));
        assertThrows(PackageNotFoundException.class, () -> artifacts.getStreamFromVirtualCache("npm-virtual", ".npm/z/package.json"));
        repos.undeployVirtualMetadataCache("npm-local", ".npm/y/package.json");
        assertFalse(repos.existLocally("npm-virtual", ".npm/y/package.json"));
        // The flag is passed as true and the members come back in configured order.
        assertEquals(List.of("npm-local", "npm-remote"), repos.getSubRepositories(
                new PackageDownloadContext("npm-virtual", "pkg"), true).stream().map(r -> r.getKey()).toList());
        // Clearing remote caches through a local repository key is rejected with status 400.
        assertEquals(400, assertThrows(PackageException.class,
                () -> repos.removeFromRemoteRepoCaches("npm-local", "x", false)).getStatus());

        deploy("npm-other", "batch/1.tgz", "1");
        deploy("npm-other", "batch/2.tgz", "2");
        // Both items leave npm-other in one call and reappear in auto-trashcan at the same
        // relative paths.
        repos.undeployArtifactsAtomically("npm-other", Set.of("batch/1.tgz", "batch/2.tgz"));
        assertFalse(exists("npm-other", "batch/1.tgz") || exists("npm-other", "batch/2.tgz"));
        assertTrue(exists("auto-trashcan", "batch/1.tgz") && exists("auto-trashcan", "batch/2.tgz"));
    }
}
