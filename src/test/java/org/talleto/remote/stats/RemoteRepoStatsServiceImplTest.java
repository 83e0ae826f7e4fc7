/*
 * Starts a local HTTP server as the upstream of an npm remote repository, then a test program
 * whose remote stats collection job runs every second. One test makes the remote fetch from the
 * upstream and waits for the job to count the exchanges. The others record requests through the
 * service and flush them, or write rows straight into the daily table through its DAO. They then
 * read the figures back through queryStats or the DAO. Because the job flushes on its own
 * schedule, service-side figures are polled with awaitTrue rather than read right after a call.
 */
package org.talleto.remote.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.NullRequestContext;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsDailyDao;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;
import org.talleto.test.TestProgram;

/**
 * Remote repository statistics: collected from the upstream exchanges and flushed by their job, merged
 * into the hourly, daily and status tables, purged after the retention, and queried.
 */
class RemoteRepoStatsServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    /**
     * Answers every request with only a status line and headers, no body.
     */
    static HttpServer upstream;
    static RemoteRepoStatsService stats;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the remote's
        // URL.
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upstream.createContext("/", exchange -> {
            // A path containing missing gets 404 and any other path gets 200; a length of -1 sends
            // no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, -1);
            exchange.close();
        });
        upstream.start();
        // The properties file is written into the program's etc directory before start; the
        // six-field cron with * in the seconds field runs the stats collection every second.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.remoteRepoStatsCollectionCron=* * * * * ?\n"));
        stats = program.bean(RemoteRepoStatsService.class);
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("stats-remote");
        remote.setPackageType(RepoType.Npm);
        // Points the remote at the local server under /npm, so its fetches become the exchanges
        // being counted.
        remote.getRepoTypeConfig().setUrl("http://localhost:" + upstream.getAddress().getPort() + "/npm");
        // The config upsert runs as the system user.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(remote), false));
    }

    @AfterAll
    static void stop() {
        program.close();
        // 0 stops the server without waiting for exchanges still in progress.
        upstream.stop(0);
    }

    /**
     * Wraps the checked IOException so the call fits inside the lambda passed to
     * TestProgram.start.
     */
    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static RemoteRepoStatsQueryResult query(List<String> repoKeys, Float minErrorRate, String statusPattern,
            String sortBy, String order, int offset, int limit) {
        // Both ends of the range are the start of today in UTC as an ISO string, so only today's
        // rows are queried; offset and limit page the repos list.
        String today = Instant.now().truncatedTo(ChronoUnit.DAYS).toString();
        return stats.queryStats(new RemoteRepoStatsRequest(today, today, repoKeys, List.of(), minErrorRate,
                statusPattern, true, true, sortBy, order, offset, limit));
    }

    /**
     * Waits until every request of the repositories is in the daily and status tables: the collection job
     * flushes every second, so an explicit flush may find that the job is still writing.
     */
    static void awaitFlushed(List<String> repoKeys, long requests) throws InterruptedException {
        awaitTrue(() -> {
            RemoteRepoStatsQueryResult.GlobalStats global = query(repoKeys, null, null, "totalRequests", "desc", 0, 10)
                    .globalStats();
            // Both the total and the sum of the per-status counts must equal requests, because
            // either one alone could already match while the other is still being written; for the
            // query test that is 5, with status counts 2 + 1 + 1 + 1 = 5.
            return global.totalRequests() == requests
                    && global.byStatus().values().stream().mapToLong(Long::longValue).sum() == requests;
        });
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s, polling every 100 ms; the deadline is checked before each sleep, so
        // a condition still false at that point fails with timed out.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }

    @Test
    void upstreamExchangesAreCountedAndFlushedByTheCollectionJob() throws Exception {
        RemoteRepo<?, ?> remote = program.bean(InternalRepositoryService.class).remoteRepositoryByKey("stats-remote");
        // Two lookups through the remote reach the upstream: a/a.tgz gets 200 and missing.tgz gets
        // 404.
        remote.getInfo(new NullRequestContext(RepoPathFactory.create("stats-remote", "a/a.tgz")));
        remote.getInfo(new NullRequestContext(RepoPathFactory.create("stats-remote", "missing.tgz")));
        // Waits until the job has flushed exactly one request of each status for the repository.
        awaitTrue(() -> query(List.of("stats-remote"), null, null, "totalRequests", "desc", 0, 10).repos().stream()
                .anyMatch(repo -> Map.of(200, 1L, 404, 1L).equals(repo.byStatus())));
        RemoteRepoStatsQueryResult.RepoResult repo = query(List.of("stats-remote"), null, null, "totalRequests",
                "desc", 0, 10).repos().getFirst();
        assertEquals("npm", repo.packageType());
        assertEquals(2, repo.totalRequests());
        // One of the two requests failed, so the error rate is 1 / 2 = 0.5; the package type reads
        // npm in lower case.
        assertEquals(0.5, repo.errorRate());
    }

    @Test
    void mergedRowsAddUpWithRequestWeightedTtfbAndTheLongestResponse() {
        RemoteRepoStatsDailyDao daily = program.bean(RemoteRepoStatsDailyDao.class);
        long day = Instant.now().truncatedTo(ChronoUnit.DAYS).toEpochMilli();
        // Both rows share key, package type, method and day, so the second merge adds into the
        // first row.
        daily.additiveMerge(RemoteRepoStatsEntity.builder().repositoryKey("merge-a").repoPackageType("maven")
                .httpMethod("GET").updateTime(day).totalRequestCount(1).totalResponseTimeMs(500).maxResponseTimeMs(500)
                .ttfbAvg(100).totalResponseSize(1000).status2xxCount(1).transferRate(2000).build());
        daily.additiveMerge(RemoteRepoStatsEntity.builder().repositoryKey("merge-a").repoPackageType("maven")
                .httpMethod("GET").updateTime(day).totalRequestCount(3).totalResponseTimeMs(300).maxResponseTimeMs(100)
                .ttfbAvg(20).totalResponseSize(600).status5xxCount(3).transferRate(2000).build());
        RemoteRepoStatsEntity merged = daily.getByTimeRange(day, day, List.of("merge-a"), List.of("maven")).getFirst();
        assertEquals(4, merged.totalRequestCount());
        // The TTFB average is weighted by requests, (1 × 100 + 3 × 20) / 4 = 160 / 4 = 40, while
        // the maximum response time keeps the larger value, 500.
        assertEquals(40, merged.ttfbAvg(), "(100 + 3 * 20) / 4");
        assertEquals(500, merged.maxResponseTimeMs());
        // The rate follows from the summed size and time: 1000 + 600 = 1600 bytes over 500 + 300 =
        // 800 ms is 2000 per second.
        assertEquals(2000, merged.transferRate(), "1600 bytes in 800 ms");
        assertEquals(List.of(1L, 3L), List.of(merged.status2xxCount(), merged.status5xxCount()));
        // Filtering on package type npm excludes the maven row.
        assertEquals(List.of(), daily.getByTimeRange(day, day, List.of("merge-a"), List.of("npm")));
    }

    @Test
    void queryFiltersByErrorRateAndStatusPatternThenSortsAndPages() throws Exception {
        // Per repository: q-ok has two 200s (error rate 0), q-429 has one 429 and one 200 (0.5, so
        // a 429 counts as an error), and q-500 has one 500 (1.0).
        stats.recordRequest("q-ok", "npm", "GET", 200, 10, 1, 10);
        stats.recordRequest("q-ok", "npm", "GET", 200, 10, 1, 10);
        stats.recordRequest("q-429", "npm", "GET", 429, 10, 1, 0);
        stats.recordRequest("q-429", "npm", "GET", 200, 10, 1, 0);
        stats.recordRequest("q-500", "npm", "GET", 500, 10, 1, 0);
        // flushStats writes the recorded requests, but the job may be flushing at the same time,
        // so the totals are awaited.
        stats.flushStats();
        List<String> keys = List.of("q-ok", "q-429", "q-500");
        awaitFlushed(keys, 5);
        // Error rate descending orders the repositories 1.0, 0.5, 0.
        assertEquals(List.of("q-500", "q-429", "q-ok"), query(keys, null, null, "errorRate", "desc", 0, 10).repos()
                .stream().map(RemoteRepoStatsQueryResult.RepoResult::repoKey).toList());
        // A minimum of 0.5 keeps q-429, whose rate equals it, and drops q-ok; ascending puts 0.5
        // before 1.0.
        assertEquals(List.of("q-429", "q-500"), query(keys, 0.5f, null, "errorRate", "asc", 0, 10).repos().stream()
                .map(RemoteRepoStatsQueryResult.RepoResult::repoKey).toList());
        // The pattern 429,5xx matches q-429 and q-500; sorted by total requests ascending that is
        // q-500 (1) then q-429 (2), and offset 1 with limit 1 leaves q-429.
        RemoteRepoStatsQueryResult byPattern = query(keys, null, "429,5xx", "totalRequests", "asc", 1, 1);
        assertEquals(2, byPattern.totalMatchedRepos());
        assertEquals(List.of("q-429"), byPattern.repos().stream().map(RemoteRepoStatsQueryResult.RepoResult::repoKey)
                .toList());
        // 2 + 1 = 3 requests across both matched repositories, although the page shows only one of
        // them.
        assertEquals(3, byPattern.globalStats().totalRequests(), "global figures cover every matched repository");
    }

    @Test
    void flushPurgesRowsOlderThanTheRetention() {
        RemoteRepoStatsDailyDao daily = program.bean(RemoteRepoStatsDailyDao.class);
        // A row dated 40 days back lies beyond the retention that the flush applies.
        long old = Instant.now().minus(40, ChronoUnit.DAYS).toEpochMilli();
        daily.additiveMerge(RemoteRepoStatsEntity.builder().repositoryKey("old-remote").repoPackageType("npm")
                .httpMethod("GET").updateTime(old).totalRequestCount(1).build());
        assertEquals(1, daily.getByTimeRange(old, old, List.of("old-remote"), List.of()).size());
        // Flushing also purges, so the old row is gone afterwards.
        stats.flushStats();
        assertEquals(0, daily.getByTimeRange(old, old, List.of("old-remote"), List.of()).size());
    }
}
