/*
 * Starts one program next to a small HTTP upstream on localhost, creates local, nested virtual and
 * remote repositories, and checks several separate features against them: routes through nested
 * virtuals, job selection under a property, remote replication, build promotion hooks, safe file
 * names and lazy stream concatenation. The tests share the program, so repositories added by one
 * test stay for the others. The static lists and map are shared between the upstream handler, the
 * promotion hook and the tests. upstreamFiles is the upstream's content, and the replication test
 * changes it between runs.
 */
package org.talleto.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import org.jfrog.build.api.Build;
import org.jfrog.build.api.release.Promotion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.cleanup.ArtifactCleanupJobUnexclusive;
import org.talleto.repo.db.importexport.SafePathUtils;
import org.talleto.repo.interceptor.BuildPromotionInterceptors;
import org.talleto.repo.replication.RemoteReplicationJob;
import org.talleto.repo.replication.RemoteReplicationJobUnexclusive;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.stream.ConcatenatedStream;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.interceptor.BuildPromotionInterceptor;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The routes to the real repositories of nested virtual repositories, the choice of the cleanup and
 * replication jobs, remote replication from a small upstream on localhost, the build promotion hooks,
 * and the safe file names and lazy stream utilities.
 */
class RepoRoutesJobsAndUtilitiesTest {
    /**
     * Filled by RecordingPromotionHook and read by the promotion test, which expects exactly one
     * entry.
     */
    static final List<String> promotions = new CopyOnWriteArrayList<>();
    /**
     * Holds every request the upstream handler receives as "METHOD path", including those that end
     * in 404; the replication test clears it between its two runs.
     */
    static final List<String> upstreamRequests = new CopyOnWriteArrayList<>();
    /**
     * Maps a request path to the body the upstream serves. The two listing pages hold relative
     * links, one of them "../" to the parent. A path missing from the map gets a 404.
     */
    static final Map<String, String> upstreamFiles = new ConcurrentHashMap<>(Map.of(
            "/up/", "<a href=\"a.txt\">a</a> <a href=\"lib/\">lib</a> <a href=\"../\">up</a>",
            "/up/lib/", "<a href=\"b.txt\">b</a>", "/up/a.txt", "alpha", "/up/lib/b.txt", "beta"));
    static HttpServer upstream;
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the remote URL is built.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/up/", exchange -> {
            upstreamRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            String body = upstreamFiles.get(exchange.getRequestURI().getPath());
            // A missing path gives an empty body, so the Content-Length header below becomes 0.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length));
            // A length of -1 tells HttpServer there is no body. HEAD and 404 send none, and a GET
            // for a known path sends exactly bytes.length, for example 5 for "alpha". The
            // Content-Length header is set by hand so that HEAD still reports the size a GET would
            // return.
            exchange.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(head ? new byte[0] : bytes);
            }
        });
        upstream.start();
        RemoteRepoConfig mirror = new RemoteRepoConfig();
        mirror.setKey("mirror-remote");
        mirror.setPackageType(RepoType.Generic);
        mirror.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/up");
        // Writes artifactory.properties into the etc directory before the program starts. This
        // property is what makes both job selectors return the unexclusive variants.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.artifactsCleanupJobRemoteReplicationJobMutuallyUnexclusive=true\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The lambda cannot throw the checked IOException, so it is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin();
        // First pass: inner refers to route-b and route-a, and outer refers to route-a and inner.
        // The second upsert then gives inner a reference back to outer.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("route-a", RepoType.Generic), LocalRepoConfig.create("route-b", RepoType.Generic),
                virtual("inner", "route-b", "route-a"), virtual("outer", "route-a", "inner"), mirror), false);
        // a cycle back to the outer repository
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(virtual("inner", "route-b", "route-a", "outer")), false);
    }

    @AfterAll
    static void stop() {
        // Clears the security context set by authenticateAsAdmin so it does not outlive this class
        // on the test thread.
        SecurityContextHolder.clearContext();
        program.close();
        upstream.stop(0);
    }

    /**
     * Builds a generic virtual config whose repository refs keep the order of the arguments.
     */
    static VirtualRepoConfig virtual(String key, String... refs) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(RepoType.Generic);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of(refs));
        return virtual;
    }

    @Test
    void nestedVirtualRepositoriesGiveEveryRouteToTheirRealRepositoriesAndCutCycles() {
        VirtualRepo outer = program.bean(InternalRepositoryService.class).virtualRepositoryByKey("outer");
        Map<String, NestedRealRepositoriesWithRoutes> cache = new HashMap<>();
        // Starts with an empty set and an empty cache, and the resolution fills the cache with one
        // entry per virtual repository it visits.
        NestedRealRepositoriesWithRoutes routes = NestedRealRepositoriesWithRoutes.resolveNestedRepositories(outer,
                "org/lib", new HashSet<>(), cache);
        Map<String, Set<List<String>>> byRepo = routes.getPaths().entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey().getKey(), e -> e.getValue().stream()
                        .map(route -> route.stream().map(VirtualRepo::getKey).toList()).collect(Collectors.toSet())));
        // Trace: outer reaches route-a directly (empty route) and through inner (route [inner]),
        // and reaches route-b only through inner. inner's ref back to outer is cut, so no route
        // repeats outer. A route lists the virtuals between outer and the real repository, outer
        // excluded.
        assertEquals(Map.of("route-a", Set.of(List.of(), List.of("inner")), "route-b", Set.of(List.of("inner"))), byRepo);
        assertEquals(Set.of("outer", "inner"), cache.keySet());
    }

    @Test
    void aVirtualReachedThroughTwoBranchesKeepsTheRoutesOfBoth() {
        // A diamond: diamond-top refers to diamond-mid and diamond-low, diamond-mid refers to
        // diamond-low, and diamond-low refers to route-a.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(virtual("diamond-low", "route-a"),
                virtual("diamond-mid", "diamond-low"), virtual("diamond-top", "diamond-mid", "diamond-low")), false);
        VirtualRepo top = program.bean(InternalRepositoryService.class).virtualRepositoryByKey("diamond-top");
        NestedRealRepositoriesWithRoutes routes = NestedRealRepositoriesWithRoutes.resolveNestedRepositories(top,
                "org/lib", new HashSet<>(), new HashMap<>());
        // route-a is reached by both branches, so it keeps two routes, each listing the virtuals
        // from diamond-top's child down.
        assertEquals(Set.of(List.of("diamond-low"), List.of("diamond-mid", "diamond-low")), routes.getRoutesByRepoKey(
                "route-a").stream().map(route -> route.stream().map(VirtualRepo::getKey).toList()).collect(Collectors.toSet()));
    }

    @Test
    void cleanupAndReplicationMayRunTogetherWhenSoConfigured() {
        // Follows from the property written before startup.
        assertEquals(ArtifactCleanupJobUnexclusive.class, ArtifactCleanupJobSelector.getArtifactCleanupJobClass());
        assertEquals(RemoteReplicationJobUnexclusive.class, RemoteReplicationJobSelector.getRemoteReplicationJobClass());
    }

    /**
     * The replication job that the selector picks fetches the upstream's files into the cache; a run
     * again fetches only what changed upstream.
     */
    @Test
    void remoteReplicationFetchesNewAndChangedUpstreamFilesIntoTheCache() throws Exception {
        Class<? extends RemoteReplicationJob> job = RemoteReplicationJobSelector.getRemoteReplicationJobClass();
        // A null result is a run without failure, as the contrast with the local repository run at
        // the end shows.
        assertNull(ManualJobRun.run(program, job, Map.of("repoKey", "mirror-remote")));
        // Only this body changes, from "beta" (4 bytes) to "beta, changed" (13 bytes). a.txt stays
        // "alpha".
        upstreamFiles.put("/up/lib/b.txt", "beta, changed");
        upstreamRequests.clear();
        assertNull(ManualJobRun.run(program, job, Map.of("repoKey", "mirror-remote")));
        // Listing pages end in "/", so the filter keeps file downloads only. The second run
        // fetches just the changed file again.
        assertEquals(List.of("GET /up/lib/b.txt"), upstreamRequests.stream()
                .filter(request -> request.startsWith("GET") && !request.endsWith("/")).toList());
        assertEquals("alpha", cached("a.txt"));
        assertEquals("beta, changed", cached("lib/b.txt"));
        // Running the job on a local repository must return a failure.
        assertNotNull(ManualJobRun.run(program, job, Map.of("repoKey", "route-a")), "a local repository is no remote one");
    }

    /**
     * Reads a replicated file from the remote's cache repository, whose key is the remote key with
     * "-cache" appended.
     */
    static String cached(String path) throws IOException {
        try (ResourceStreamHandle handle = program.bean(InternalRepositoryService.class).getResourceStreamHandle(
                RepoPathFactory.create("mirror-remote-cache", path))) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void buildPromotionReachesEveryPromotionHook() {
        Build build = new Build();
        build.setName("app");
        build.setNumber("7");
        // Calls the aggregate interceptors bean, which must reach the recording hook exactly once.
        program.bean(BuildPromotionInterceptors.class).afterPromote(build, "artifactory-build-info", new Promotion());
        assertEquals(List.of("app#7 artifactory-build-info"), promotions);
    }

    @Component
    static class RecordingPromotionHook implements BuildPromotionInterceptor {
        @Override
        public void afterPromote(Build build, String buildRepo, Promotion promotion) {
            // Records "name#number buildRepo", for example "app#7 artifactory-build-info".
            promotions.add(build.getName() + "#" + build.getNumber() + " " + buildRepo);
        }
    }

    @Test
    void safeNamesRoundTripAndStreamsConcatenateLazily() {
        // A name with nothing to convert comes back unchanged.
        assertEquals("plain.txt", SafePathUtils.convertToSafeName("plain.txt", Set.of(), true));
        for (String unsafe : List.of("con.txt", "a:b", "trailing.", "RTlooks-encoded")) {
            // The safe form is also the assertion message, so a failure shows what it became.
            String safe = SafePathUtils.convertToSafeName(unsafe, Set.of(), true);
            assertEquals(unsafe, SafePathUtils.convertFromSafeName(safe), safe);
        }
        // a name that differs from a sibling by case only gets a name of its own
        String clash = SafePathUtils.convertToSafeName("Readme", Set.of("README"), false);
        assertEquals("Readme", SafePathUtils.convertFromSafeName(clash));

        // Records which suppliers were invoked, to show when each part is opened.
        List<String> opened = new ArrayList<>();
        List<Supplier<Stream<Integer>>> parts = List.of(
                () -> { opened.add("first"); return Stream.of(1, 2); },
                () -> { opened.add("second"); return Stream.of(3); });
        try (Stream<Integer> all = ConcatenatedStream.of(parts)) {
            // limit(1) is satisfied by the first part, so the second supplier is never called.
            assertEquals(List.of(1), all.limit(1).toList());
        }
        assertEquals(List.of("first"), opened);
        // A fresh concatenation of the same suppliers yields every element, in supplier order.
        assertEquals(List.of(1, 2, 3), ConcatenatedStream.of(parts).toList());
    }
}
