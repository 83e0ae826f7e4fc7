/*
 * Starts one program with the query rate limiter and the proactive load healer on. The tests check
 * that JDBC queries are charged to the limiter type held in a thread local, and that saved configs
 * merge with the current settings and rebuild the limiters. They also check that the budget is
 * divided among running servers, that a scheduled job publishes metrics, and that low-priority
 * requests run under that type within the healer's cap. The static program and service are shared
 * by all tests, and tests that change the config or the server list restore them in finally
 * blocks.
 */
package org.talleto.throttling.qrl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.DEFAULT;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.LOW_PRIORITY;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;
import org.jfrog.metrics.model.Metric;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.exception.LoadHealerException;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.schedule.TaskService;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throttling.qrl.metrics.QueryRateLimiterMetricProvider;
import org.talleto.throttling.qrl.metrics.QueryRateLimiterMetricsJob;

/**
 * The database query rate limiter of a program started with it on: low-priority queries limited to
 * 10 a second, metrics every second, and the load healer capping low-priority requests at one.
 */
class QueryRateLimiterServiceImplTest {
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static QueryRateLimiterServiceImpl qrl;

    @BeforeAll
    static void start() {
        // Sets ten low-priority permits per frame, metrics every second, the healer in enabled
        // mode, and a cap of one concurrent low-priority request, which the request test reaches
        // with a second search.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.qrlEnabled=true
                artifactory.qrlLowPriorityPermitsPerTimeFrame=10
                artifactory.qrlMetricsIntervalSecs=1
                artifactory.load.healer.mode=enabled
                artifactory.lh.qrlLowPriorityRequests.threshold.max=1
                """));
        qrl = program.bean(QueryRateLimiterServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void everyJdbcQueryIsChargedToTheLimiterOfItsThread() {
        // Counts are taken first and compared later with "at least", because other threads of the
        // program also run queries.
        long defaultBefore = metric("queries", DEFAULT);
        long lowBefore = metric("queries", LOW_PRIORITY);
        for (int i = 0; i < 3; i++) {
            query();
        }
        long start = System.nanoTime();
        // 40 low-priority queries at 10 a second need about four seconds; the 1500 ms floor stays
        // well under that, so a first burst of permits cannot fail it.
        QueryRateLimiterServiceImpl.withQueryRateLimiter(LOW_PRIORITY, () -> {
            for (int i = 0; i < 40; i++) {
                query();
            }
        });
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(millis >= 1500, "40 low-priority queries at 10 a second took " + millis + " ms");
        // The thread local is back to DEFAULT once the low-priority block returns.
        assertEquals(DEFAULT, QueryRateLimiterServiceImpl.QRL_TYPE_THREAD_LOCAL.get());
        assertTrue(metric("queries", DEFAULT) >= defaultBefore + 3);
        assertTrue(metric("queries", LOW_PRIORITY) >= lowBefore + 40);
    }

    @Test
    void configIsMergedStoredAndRebuildsTheLimiters() {
        try {
            // Each update names only DEFAULT, with a new permit count and nulls for the other
            // fields. The nulls keep the time quota at 1000, and LOW_PRIORITY keeps its 10.
            for (int permits = 2000; permits < 2010; permits++) {
                qrl.updateConfig(new RateLimiterConfig(new HashSet<>(Set.of(new RateLimiterSettings(DEFAULT, permits, null, null)))));
                assertEquals(permits, settings(DEFAULT).getPermitsPerTimeFrame());
                assertEquals(1000, settings(DEFAULT).getTimeQuota());
                assertEquals(10, settings(LOW_PRIORITY).getPermitsPerTimeFrame());
            }
            // The last update, 2009, is what is stored and what the metric shows.
            assertTrue(program.bean(ConfigsService.class).getConfig(ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER).contains("2009"));
            assertEquals(2009, metric("permits", DEFAULT));
        } finally {
            qrl.deleteConfig();
        }
        // Deleting the config brings back the default of 1000 in both the settings and the metric.
        assertEquals(1000, settings(DEFAULT).getPermitsPerTimeFrame());
        assertEquals(1000, metric("permits", DEFAULT));
    }

    @Test
    void budgetIsSplitOverTheRunningServers() {
        long now = System.currentTimeMillis();
        ArtifactoryServer one = new ArtifactoryServer("one", ArtifactoryServerState.RUNNING, "1", now);
        ArtifactoryServer two = new ArtifactoryServer("two", ArtifactoryServerState.RUNNING, "1", now);
        // Three servers are running, but the third has a timestamp of 0 and is left out. That
        // leaves two, so 1000 default permits become 500 and 10 low-priority permits become 5.
        ArtifactoryServer stale = new ArtifactoryServer("three", ArtifactoryServerState.RUNNING, "1", 0);
        try {
            program.context().publishEvent(new ServersUpdatedEvent(this, List.of(one, two, stale)));
            assertEquals(500, metric("permits", DEFAULT));
            assertEquals(5, metric("permits", LOW_PRIORITY));
        } finally {
            // Back to one server, which gives the full 1000 again.
            program.context().publishEvent(new ServersUpdatedEvent(this, List.of(one)));
        }
        assertEquals(1000, metric("permits", DEFAULT));
    }

    @Test
    void metricsJobPublishesTheMetricsOnItsSchedule() throws Exception {
        // The job is already scheduled at start from the one-second interval in the properties.
        assertTrue(program.bean(TaskService.class).hasActiveTasks(task -> task.getType() == QueryRateLimiterMetricsJob.class));
        QueryRateLimiterMetricProvider provider = program.bean(QueryRateLimiterMetricProvider.class);
        try {
            qrl.updateConfig(new RateLimiterConfig(new HashSet<>(Set.of(new RateLimiterSettings(DEFAULT, 3000, null, null)))));
            // This test never calls collectMetrics, so the provider shows 3000 only after a run of
            // the job has published it.
            ManualJobRun.awaitRuns(program, QueryRateLimiterMetricsJob.class,
                    () -> published(provider.collect(), "permits", DEFAULT) == 3000);
        } finally {
            qrl.deleteConfig();
        }
    }

    @Test
    void lowPriorityRequestsRunAsLowPriorityWithinTheLoadHealerCap() throws Exception {
        QueryRateLimiterType[] seen = new QueryRateLimiterType[2];
        // A search path runs under LOW_PRIORITY, and a repositories path runs under DEFAULT.
        qrl.wrapRequestWithLowPriority(request("/api/search/artifact"), () -> seen[0] = QueryRateLimiterServiceImpl.QRL_TYPE_THREAD_LOCAL.get());
        qrl.wrapRequestWithLowPriority(request("/api/repositories"), () -> seen[1] = QueryRateLimiterServiceImpl.QRL_TYPE_THREAD_LOCAL.get());
        assertEquals(LOW_PRIORITY, seen[0]);
        assertEquals(DEFAULT, seen[1]);

        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A first search request is held inside its work until release is counted down, so it
        // takes the one low-priority slot.
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
            try {
                qrl.wrapRequestWithLowPriority(request("/api/search/quick"), () -> {
                    inside.countDown();
                    await(release);
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            assertTrue(inside.await(10, TimeUnit.SECONDS));
            // With the slot taken, a second search is refused by the load healer, while a storage
            // path, which is not low priority, still runs.
            assertThrows(LoadHealerException.class, () -> qrl.wrapRequestWithLowPriority(request("/api/search/gavc"), () -> {
            }));
            qrl.wrapRequestWithLowPriority(request("/api/storage/x"), () -> {
            });
        } finally {
            // Released in finally so the first request ends even when an assert fails; get then
            // rethrows any failure from it.
            release.countDown();
            first.get(10, TimeUnit.SECONDS);
        }
        // With the first request ended, the same search now runs.
        qrl.wrapRequestWithLowPriority(request("/api/search/gavc"), () -> {
        });
    }

    private static RateLimiterSettings settings(QueryRateLimiterType type) {
        // Throws if the config has no setting of that type.
        return qrl.getConfig().rlSettings().stream().filter(s -> s.getRlType() == type).findFirst().orElseThrow();
    }

    private static long metric(String name, QueryRateLimiterType type) {
        // Collecting first makes the provider report current values.
        qrl.collectMetrics();
        return published(program.bean(QueryRateLimiterMetricProvider.class).collect(), name, type);
    }

    /**
     * Matches the label against the lower-cased type name, so LOW_PRIORITY is looked up as
     * low_priority; throws if no metric matches.
     */
    private static long published(List<Metric> metrics, String name, QueryRateLimiterType type) {
        return metrics.stream().filter(m -> m.getName().equals(name))
                .filter(m -> type.name().toLowerCase().equals(m.getLabels().get("qrl_type")))
                .findFirst().orElseThrow().getValue().longValue();
    }

    private static void query() {
        // Each SELECT 1 is charged to the limiter type of the calling thread.
        try (ResultSet rs = program.bean(ArtifactoryJdbcHelper.class).executeSelectForSmallResults("SELECT 1")) {
            assertTrue(rs.next());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers only getServletPath; every other method returns null.
     */
    static HttpServletRequest request(String servletPath) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> "getServletPath".equals(method.getName()) ? servletPath : null);
    }

    /**
     * Waits at most 10 seconds and keeps the interrupt flag set if the wait is interrupted.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps the IOException so it can be thrown from inside the etc setup lambda.
     */
    private static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
