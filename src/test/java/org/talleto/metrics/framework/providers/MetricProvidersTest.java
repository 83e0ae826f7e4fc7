/*
 * Exercises the metric providers of one program that all tests share, started once with short
 * background intervals and a set of local repositories. Each test changes program state through
 * beans, by deploying, deleting, running jobs, or editing configuration and repositories. It then
 * calls a provider's collect() and compares metric names, labels and values. Because the program
 * and its repositories persist across tests, each test uses its own repository keys and filters
 * metrics by label. Background effects such as events GC and consumption logging are awaited by
 * polling with a two-minute limit.
 */
package org.talleto.metrics.framework.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.common.collect.Maps;
import org.jfrog.metrics.model.MetricProvider;
import org.slf4j.LoggerFactory;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos;
import org.talleto.sh.cleanup.GarbageCollectorStrategy;
import org.talleto.sh.cleanup.events.EventGcMetric;
import org.talleto.sh.cleanup.job.BinaryStoreTrashCleanupGCJob;
import org.talleto.storage.service.StorageMetricCollector;
import org.talleto.storage.StorageSummaryService;
import org.talleto.test.ManualJobRun;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.server.LocalProjects;
import org.jfrog.metrics.model.Metric;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.cron.CronUtils;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.http.HttpConnectionPoolMonitorService;
import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.talleto.request.NullRequestContext;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

class MetricProvidersTest {
    /**
     * Shared by every test and closed once in stop(), so state left by one test is visible to the
     * others.
     */
    static TestProgram program;
    /**
     * Captures events of the CONSUMPTION_USAGE logger so the Git LFS test can search the formatted
     * messages.
     */
    static ListAppender<ILoggingEvent> consumptionLog = new ListAppender<>();

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> {
            try {
                // Sets a two-second events-GC cleanup delay and enables consumption usage metrics
                // with a one-second collector interval, so background results appear within the
                // tests' polling windows.
                Files.writeString(new File(etc, "artifactory.properties").toPath(), "artifactory.gcEventsCleanupDelayMillis=2000\n"
                        + "artifactory.consumptionUsageMetricsEnabled=true\nartifactory.consumptionUsageMetricsCollectorIntervalSeconds=1\n"
                        + "artifactory.consumptionUsageMetricsPackagesCountIntervalMinutes=0\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A logback appender drops events until it is started, so it is started before being
        // attached.
        consumptionLog.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("CONSUMPTION_USAGE")).addAppender(consumptionLog);
        program.bean(SecurityService.class).authenticateAsAdmin();
        // Creates the repositories used by the storage, GC and Git LFS tests in one call: two Go
        // repositories for the per-type summary, a generic one for GC, one for Git LFS, and the
        // trash repository that deletions move files into.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("st-go1", RepoType.Go),
                LocalRepoConfig.create("st-go2", RepoType.Go), LocalRepoConfig.create("st-gen", RepoType.Generic),
                LocalRepoConfig.create("st-lfs", RepoType.GitLfs),
                LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic)), false);
    }

    /**
     * Authenticates as admin on every call because the deploy runs under the current security
     * context; a result flagged as an error fails the test.
     */
    static void deploy(String path, String content) {
        program.bean(SecurityService.class).authenticateAsAdmin();
        assertFalse(program.bean(InternalRepositoryService.class).deploy(RepoPathFactory.create(path),
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).isError());
    }

    /**
     * Both boolean arguments are false, and any error result fails the test; delete() relies on a
     * context already authenticated, as by an earlier deploy().
     */
    static void delete(String path) {
        assertFalse(program.bean(InternalRepositoryService.class).undeploy(RepoPathFactory.create(path), false, false).isError());
    }

    /**
     * Keeps only the metrics whose label equals the given value and keys them by name;
     * Collectors.toMap throws on a duplicate name, so each name may appear once for that label
     * value.
     */
    static Map<String, Number> values(MetricProvider provider, String label, Object value) {
        return provider.collect().stream().filter(m -> value.equals(m.getLabels().get(label)))
                .collect(Collectors.toMap(Metric::getName, Metric::getValue));
    }

    @Test
    void usedStorageAndTheCachedSummaryPerRepoTypeAreReported() {
        StorageMetricCollector collector = program.bean(StorageMetricCollector.class);
        StorageMetricProvider used = program.bean(StorageMetricProvider.class);
        // The collector is refreshed before the baseline read, so the later difference reflects
        // only the deployed file.
        collector.update();
        long before = used.collect().getFirst().getValue().longValue();
        deploy("st-go1/a.zip", "storage metric: 25 bytes.");
        collector.update();
        // Flattening each metric into name and value checks in one assertion that there is exactly
        // one metric, current_total_size, grown by the 25-byte content.
        assertEquals(List.of("current_total_size", before + 25), used.collect().stream()
                .flatMap(m -> Stream.of(m.getName(), m.getValue().longValue())).toList());
        StorageSummaryMetricProvider summary = program.bean(StorageSummaryMetricProvider.class);
        program.bean(StorageSummaryService.class).updateAndGet();
        // Go has two repositories (st-go1 and st-go2) but only st-go1 holds a file, so the counts
        // are 2 repositories, 25 bytes and 1 file, with maxima equal to that single file.
        assertEquals(Map.of("repo_count", 2L, "repo_size", 25L, "repo_files", 1L, "repo_folders", 0L,
                "repo_max_size", 25L, "repo_max_files", 1L, "repo_max_folders", 0L), values(summary, "package", "Go"));
    }

    @Test
    void lastTrashGcRunAndTheEventsGcCountersAreReported() throws Exception {
        GarbageCollectionMetricProvider runs = program.bean(GarbageCollectionMetricProvider.class);
        // Before any trash cleanup job has run, the provider reports nothing.
        assertEquals(List.of(), runs.collect(), "no run yet");
        deploy("st-gen/gc.bin", "gc metric: 19 bytes");
        // The first delete moves the file into the trash and the second removes the trash copy,
        // leaving a 19-byte binary for the trash cleanup job to collect.
        delete("st-gen/gc.bin");
        delete("auto-trashcan/st-gen/gc.bin");
        assertNull(ManualJobRun.run(program, BinaryStoreTrashCleanupGCJob.class));
        List<Metric> last = runs.collect();
        // Duration is compared with itself because it varies per run; size_cleaned is a Long and
        // binaries an Integer, and Map.equals compares values with equals, so the boxed types must
        // match too.
        assertEquals(Map.of("duration", last.getFirst().getValue(), "size_cleaned", 19L, "binaries", 1),
                last.stream().collect(Collectors.toMap(Metric::getName, Metric::getValue)));
        Map<String, Object> labels = last.getFirst().getLabels();
        // The start label is expected to equal the provider's last-updated time.
        assertEquals(List.of("TRASH_BINARIES_MARKED_FOR_GC", "COMPLETED", runs.getLastUpdatedMillis()),
                List.of(labels.get("type"), labels.get("status"), labels.get("start")));
        EventGcMetric events = program.bean(EventGcMetric.class);
        // Polls up to two minutes for the events GC to record at least two events; it runs after
        // the two-second cleanup delay set in start().
        long end = System.currentTimeMillis() + 120_000;
        while (events.getEventsCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Map<String, Number> gc = values(program.bean(EventsBaseGcMetricProvider.class), "type", GarbageCollectorStrategy.EVENTS_GC);
        // The waiting count varies, so it is excluded from the exact comparison, while events is
        // matched against the live counter.
        assertEquals(Map.of("events", events.getEventsCount(), "binaries_deleted", 0L, "size_cleaned", 0L, "failures", 0L,
                "retry_exhausted", 0L, "deduped_events", 0L, "squashed_events", 0L), Maps.filterKeys(gc, k -> !k.equals("waiting")));
        // The polling loop ends quietly on timeout, so this assertion is what fails if fewer than
        // two events arrived; the map is printed as the failure message.
        assertTrue(events.getEventsCount() >= 2 && gc.containsKey("waiting"), gc.toString());
    }

    @Test
    void gitLfsFileCountIsLoggedAsConsumptionUsage() throws Exception {
        deploy("st-lfs/one.bin", "1");
        deploy("st-lfs/two.bin", "2");
        program.bean(StorageSummaryService.class).updateAndGet();
        long end = System.currentTimeMillis() + 120_000;
        // Waits for a consumption line reporting two Git LFS packages; the trailing space stops a
        // larger count such as 20 from matching. Each pass fails with the captured log once two
        // minutes have passed.
        while (consumptionLog.list.stream().noneMatch(e -> e.getFormattedMessage().contains("jfrt_package_count{package_type=\"git lfs\"} 2 "))) {
            assertTrue(System.currentTimeMillis() < end, consumptionLog.list.toString());
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void repositoriesAreCountedByTypeWithMemberStatsOfVirtualOnes() {
        // Runs as system so the repository upsert does not depend on the current user; Npm keys
        // are used only here, which keeps the filter below free of other tests' repositories.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("m-one", RepoType.Npm), LocalRepoConfig.create("m-two", RepoType.Npm),
                virtual("m-v1", "m-one", "m-two"), virtual("m-v2", "m-one")), false));
        Map<String, Number> metrics = program.bean(RepositoryMetricProvider.class).collect().stream()
                .filter(m -> "Npm".equals(m.getLabels().get("package")))
                .collect(Collectors.toMap(m -> m.getName() + "/" + m.getLabels().get("type"), Metric::getValue));
        // Two locals and two virtuals; m-v1 has 2 members and m-v2 has 1, giving an average of (2
        // + 1) / 2 = 1.5 and a maximum of 2.
        assertEquals(Map.of("by_type/Local", 2L, "by_type/Virtual", 2L, "avg_members/Virtual", 1.5,
                "max_members/Virtual", 2L), metrics);
    }

    @Test
    void projectsAreCountedWithoutTheDefaultOne() {
        // Casts the access client's cached project store so projects can be created directly in
        // the program.
        LocalProjects projects = (LocalProjects) program.bean(AccessService.class).getAccessClient().cachedGrpcProject();
        for (String key : List.of("default", "alpha", "beta")) {
            projects.createProject(ProjectEntity.builder().projectKey(key).name(key).build());
        }
        // Three projects are created but the default one is not counted, so the count is 2.
        assertEquals(2, program.bean(ProjectsAmountMetricProvider.class).collect().getFirst().getValue().intValue());
    }

    @Test
    void nextGcRunIsReportedWhenItsTimeMoves() {
        GarbageCollectionConfigMetricProvider provider = program.bean(GarbageCollectionConfigMetricProvider.class);
        CentralConfigService config = program.bean(CentralConfigService.class);
        // The first collect reports the next run computed from the configured GC cron expression.
        assertNextRun(provider.collect(), config.getDescriptor().getGcConfig().getCronExp());
        // Collecting again with the schedule unchanged yields nothing, because a value is reported
        // only when the next run time moves.
        assertEquals(List.of(), provider.collect(), "unchanged schedule");
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) config.getMutableDescriptor();
        edited.getGcConfig().setCronExp("0 0 3 1 1 ?");
        program.bean(SecurityService.class).authenticateAsAdmin();
        // The save is done as admin, and it reloads the configuration so the provider sees the new
        // expression.
        config.saveEditedDescriptorAndReload(edited);
        assertNextRun(provider.collect(), "0 0 3 1 1 ?");
    }

    @Test
    void remoteRepositoryPoolsWithAvailableConnectionsAreReportedUntilTheRepositoryIsRemoved() throws Exception {
        // Port 0 lets the system pick a free port; the server answers every path with 200 and
        // "ok".
        HttpServer upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 sends no body for HEAD, and 2 matches the two bytes written for other
            // requests.
            exchange.sendResponseHeaders(200, head ? -1 : 2);
            if (!head) {
                exchange.getResponseBody().write("ok".getBytes());
            }
            exchange.close();
        });
        upstream.start();
        try {
            RemoteRepoConfig remote = new RemoteRepoConfig();
            remote.setKey("pool-remote");
            remote.setPackageType(RepoType.Generic);
            remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/");
            program.bean(SecurityService.class).authenticateAsAdmin();
            program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(remote), false);
            InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
            RemoteRepo<?, ?> repo = repositories.remoteRepositoryByKey("pool-remote");
            NullRequestContext context = new NullRequestContext(RepoPathFactory.create("pool-remote", "a.txt"));
            // Fetching and closing one resource leaves a single connection available in the remote
            // repository's pool.
            repositories.getResourceStreamHandle(context, repo, repo.getInfo(context)).close();
            HTTPConnectionPool freshPool = new HTTPConnectionPool(new PoolingHttpClientConnectionManager());
            // Registers an extra pool with no connections; it must be absent from the metrics
            // below, since only pools with available connections are reported.
            program.bean(HttpConnectionPoolMonitorService.class).getConnectionPools().put("fresh", new WeakReference<>(freshPool));
            HttpConnectionsMetricProvider provider = program.bean(HttpConnectionsMetricProvider.class);
            Map<String, Number> metrics = provider.collect().stream().collect(Collectors.toMap(Metric::getName, Metric::getValue));
            // Metric names carry the repository key with the hyphen turned into an underscore,
            // while the pool label below keeps the key as is.
            assertEquals(Map.of("http_connections_available_total_pool_remote", 1, "http_connections_leased_total_pool_remote", 0,
                    "http_connections_pending_total_pool_remote", 0, "http_connections_max_total_pool_remote", 50), metrics);
            assertEquals("pool-remote", provider.collect().getFirst().getLabels().get("pool"));
            repositories.removeRepository("pool-remote");
            // Removing the repository also drops its pool from the provider's output.
            assertEquals(List.of(), provider.collect(), "dropped with the repository");
            // Referencing freshPool here keeps it strongly reachable through both collects, so its
            // weak reference cannot be cleared and its absence comes from having no connections.
            assertTrue(freshPool != null);
        } finally {
            upstream.stop(0);
        }
    }

    static void assertNextRun(List<Metric> metrics, String cron) {
        // Expected seconds until the cron's next execution; the two-second tolerance absorbs time
        // passing between the provider's computation and this line.
        long expected = Duration.between(Instant.now(), CronUtils.getNextExecution(cron).toInstant()).toSeconds();
        assertEquals("gc_next_run", metrics.getFirst().getName());
        assertTrue(Math.abs(expected - metrics.getFirst().getValue().longValue()) <= 2, metrics.toString());
    }

    /**
     * Builds an Npm virtual repository whose member references are the given keys, in order.
     */
    static VirtualRepoConfig virtual(String key, String... members) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(RepoType.Npm);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of(members));
        return virtual;
    }
}
