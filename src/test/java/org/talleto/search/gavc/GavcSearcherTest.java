/*
 * Runs coordinate searches with GavcSearcher against a started TestProgram that holds a local, a
 * remote and a virtual Maven repository. Setup deploys five files into mvn-local and points
 * mvn-remote at an in-process HttpServer that serves one HTML directory listing. Each test builds
 * its query with controls() and turns the results into "repoKey:path" strings with search(), so
 * comparing sets ignores result order. All tests share the same static program and deployed files,
 * and the last test records a download for one of those files.
 */
package org.talleto.search.gavc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.search.gavc.GavcSearchControls;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.test.TestProgram;

class GavcSearcherTest {
    /**
     * Bound to an ephemeral port in start(); the remote repository URL is built from the port it
     * actually got.
     */
    static HttpServer upstream;
    static TestProgram program;
    /**
     * Listing for version 3.0 only: it links the jar, its .sha1 checksum and a parent "../" entry,
     * so a specific search can show which links become results. Any other path gets a 404.
     */
    static final Map<String, String> listings = Map.of(
            "/m2/org/acme/app/3.0/", "<a href=\"app-3.0.jar\">a</a> <a href=\"app-3.0.jar.sha1\">s</a> <a href=\"../\">up</a>");

    @BeforeAll
    static void start(@TempDir File homeDir) throws IOException {
        // Port 0 lets the OS pick a free port, which avoids clashes between parallel test runs.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/m2/", exchange -> {
            String html = listings.get(exchange.getRequestURI().getPath());
            // An unknown path gets an empty body, so the write below has nothing to send.
            byte[] body = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
            // In the HttpServer API a length of -1 means no response body, and a positive length
            // must match the bytes written exactly.
            exchange.sendResponseHeaders(html == null ? 404 : 200, html == null ? -1 : body.length);
            // Closing the response stream completes the exchange. Without it the client would wait
            // for the rest of the response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        upstream.start();
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("mvn-remote");
        remote.setPackageType(RepoType.Maven);
        // Ends with "/m2/" so remote requests reach the context registered above, where the map
        // keys start with "/m2/".
        remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/m2/");
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("mvn-virtual");
        virtual.setPackageType(RepoType.Maven);
        // Local before remote, so the virtual repository can serve both the deployed files and the
        // upstream listing.
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("mvn-local", "mvn-remote"));
        List<RepoConfig> configs = List.of(LocalRepoConfig.create("mvn-local", RepoType.Maven), remote, virtual);
        // All three repositories use the same layout, so paths are parsed into group, artifact,
        // version and classifier in the same way.
        configs.forEach(config -> config.getBaseConfig().setRepoLayoutRef("maven-2-default"));
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(configs, false);
        // The content of each file is its own path bytes, which gives the five files distinct
        // contents. The set covers a classified jar, a pom and a second artifact, so each filter
        // below has something to exclude.
        for (String path : List.of("org/acme/app/1.0/app-1.0.jar", "org/acme/app/1.0/app-1.0-sources.jar",
                "org/acme/app/1.0/app-1.0.pom", "org/acme/app/2.0/app-2.0.jar", "org/acme/other/1.0/other-1.0.jar")) {
            program.bean(InternalRepositoryService.class).deploy(RepoPathFactory.create("mvn-local", path),
                    new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    /**
     * A null coordinate leaves that field unrestricted. With no extensions given, the list is
     * empty.
     */
    static GavcSearchControls controls(String group, String artifact, String version, String classifier, String... extensions) {
        GavcSearchControls controls = new GavcSearchControls();
        controls.setGroupId(group);
        controls.setArtifactId(artifact);
        controls.setVersion(version);
        controls.setClassifier(classifier);
        controls.setExtensions(List.of(extensions));
        return controls;
    }

    static Set<String> search(GavcSearchControls controls) {
        // Each call makes a fresh searcher. A repo path's toString gives the "repoKey:path" form
        // used in the expected sets.
        return new GavcSearcher().doSearch(controls).getResults().stream()
                .map(result -> result.getItemInfo().getRepoPath().toString()).collect(Collectors.toSet());
    }

    @Test
    void localFilesByCoordinatesAndSpecificSearchThroughVirtualAndRemote() {
        // The jar filter with null classifier still matches the sources jar, while it drops the
        // pom and the "other" artifact.
        assertEquals(Set.of("mvn-local:org/acme/app/1.0/app-1.0.jar", "mvn-local:org/acme/app/2.0/app-2.0.jar",
                "mvn-local:org/acme/app/1.0/app-1.0-sources.jar"), search(controls("org.acme", "app", null, null, "jar")));
        assertEquals(Set.of("mvn-local:org/acme/app/1.0/app-1.0-sources.jar"), search(controls("org.acme", "app", "1.0", "sources")));
        // Only the group is set, so all five deployed files count, including the pom and the other
        // artifact.
        assertEquals(5, new GavcSearcher().doCount(controls("org.acme", null, null, null)));

        // A specific search goes to the selected repositories. Version 3.0 exists only in the
        // upstream listing, so any hit must come through the virtual repository's remote member.
        GavcSearchControls specific = controls("org.acme", "app", "3.0", null);
        specific.setSpecific(true);
        specific.setSelectedRepoForSearch(List.of("mvn-virtual"));
        // The result is keyed by the virtual repository, and neither the .sha1 link nor "../"
        // shows up.
        assertEquals(Set.of("mvn-virtual:org/acme/app/3.0/app-3.0.jar"), search(specific), "remote listing, checksums left out");
        // Counting with specific controls is expected to be rejected rather than answered.
        assertThrows(IllegalArgumentException.class, () -> new GavcSearcher().doCount(specific));
    }

    @Test
    void aLastModifiedLimitAlsoHoldsForNeverDownloadedFiles() {
        GavcSearchControls old = controls("org.acme", "app", null, null, "jar");
        // A modified-before limit of 1 ms after the epoch excludes every file deployed in setup,
        // even though the download limit a minute ahead would let them all through.
        old.setLastModifiedBefore(1);
        old.setLastDownloadedBefore(System.currentTimeMillis() + 60_000);
        assertEquals(Set.of(), search(old));
    }

    @Test
    void aLastDownloadedLimitFindsFilesNeverDownloadedButNotThoseDownloadedLater() {
        long limit = System.currentTimeMillis();
        // The download is stamped 60 s after the limit, so app-2.0.jar counts as downloaded later
        // and is dropped. The two never-downloaded 1.0 jars still match.
        program.bean(StatsService.class).fileDownloaded(RepoPathFactory.create("mvn-local", "org/acme/app/2.0/app-2.0.jar"),
                "admin", limit + 60_000, false);
        GavcSearchControls unused = controls("org.acme", "app", null, null, "jar");
        unused.setLastDownloadedBefore(limit);
        assertEquals(Set.of("mvn-local:org/acme/app/1.0/app-1.0.jar", "mvn-local:org/acme/app/1.0/app-1.0-sources.jar"),
                search(unused));
    }
}
