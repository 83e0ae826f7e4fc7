package org.talleto.metrics.framework.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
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
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.http.HttpConnectionPoolMonitorService;
import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

class MetricProvidersTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void repositoriesAreCountedByTypeWithMemberStatsOfVirtualOnes() {
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("m-one", RepoType.Npm), LocalRepoConfig.create("m-two", RepoType.Npm),
                virtual("m-v1", "m-one", "m-two"), virtual("m-v2", "m-one")), false));
        Map<String, Number> metrics = program.bean(RepositoryMetricProvider.class).collect().stream()
                .filter(m -> "Npm".equals(m.getLabels().get("package")))
                .collect(Collectors.toMap(m -> m.getName() + "/" + m.getLabels().get("type"), Metric::getValue));
        assertEquals(Map.of("by_type/Local", 2L, "by_type/Virtual", 2L, "avg_members/Virtual", 1.5,
                "max_members/Virtual", 2L), metrics);
    }

    @Test
    void projectsAreCountedWithoutTheDefaultOne() {
        LocalProjects projects = (LocalProjects) program.bean(AccessService.class).getAccessClient().cachedGrpcProject();
        for (String key : List.of("default", "alpha", "beta")) {
            projects.createProject(ProjectEntity.builder().projectKey(key).name(key).build());
        }
        assertEquals(2, program.bean(ProjectsAmountMetricProvider.class).collect().getFirst().getValue().intValue());
    }

    @Test
    void nextGcRunIsReportedWhenItsTimeMoves() {
        GarbageCollectionConfigMetricProvider provider = program.bean(GarbageCollectionConfigMetricProvider.class);
        CentralConfigService config = program.bean(CentralConfigService.class);
        assertNextRun(provider.collect(), config.getDescriptor().getGcConfig().getCronExp());
        assertEquals(List.of(), provider.collect(), "unchanged schedule");
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) config.getMutableDescriptor();
        edited.getGcConfig().setCronExp("0 0 3 1 1 ?");
        program.bean(SecurityService.class).authenticateAsAdmin();
        config.saveEditedDescriptorAndReload(edited);
        assertNextRun(provider.collect(), "0 0 3 1 1 ?");
    }

    @Test
    void onlyPoolsWithAvailableConnectionsAreReported() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        upstream.start();
        PoolingHttpClientConnectionManager used = new PoolingHttpClientConnectionManager();
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(used).build()) {
            EntityUtils.consume(client.execute(new HttpGet("http://localhost:" + upstream.getAddress().getPort() + "/")).getEntity());
            HTTPConnectionPool usedPool = new HTTPConnectionPool(used);
            HTTPConnectionPool freshPool = new HTTPConnectionPool(new PoolingHttpClientConnectionManager());
            Map<String, WeakReference<HTTPConnectionPool>> pools = program.bean(HttpConnectionPoolMonitorService.class).getConnectionPools();
            pools.put("used", new WeakReference<>(usedPool));
            pools.put("fresh", new WeakReference<>(freshPool));
            Map<String, Number> metrics = program.bean(HttpConnectionsMetricProvider.class).collect().stream()
                    .collect(Collectors.toMap(Metric::getName, Metric::getValue));
            assertEquals(Map.of("http_connections_available_total_used", 1, "http_connections_leased_total_used", 0,
                    "http_connections_pending_total_used", 0, "http_connections_max_total_used", 20), metrics);
            assertTrue(usedPool != null && freshPool != null);
        } finally {
            upstream.stop(0);
        }
    }

    static void assertNextRun(List<Metric> metrics, String cron) {
        long expected = Duration.between(Instant.now(), CronUtils.getNextExecution(cron).toInstant()).toSeconds();
        assertEquals("gc_next_run", metrics.getFirst().getName());
        assertTrue(Math.abs(expected - metrics.getFirst().getValue().longValue()) <= 2, metrics.toString());
    }

    static VirtualRepoConfig virtual(String key, String... members) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(RepoType.Npm);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of(members));
        return virtual;
    }
}
