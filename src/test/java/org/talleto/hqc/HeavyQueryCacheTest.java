/*
 * Starts the program with an hourly cleanup cron in its properties and checks the heavy query
 * cache from three sides. A bean method marked with the cache annotation, once initialized through
 * the context's bean factory, is proxied and answers repeated arguments from the heavy_query_cache
 * table. The cleanup job is read back from the Quartz scheduler and run by hand against one
 * expired and one live entry. The full sync file service writes files into its own system
 * repository. The rows and cronOf helpers read the table and the scheduler directly, so the checks
 * do not rest on the cache's own getters.
 */
package org.talleto.hqc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.hqc.model.HeavyQueryCache;
import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.talleto.api.security.SecurityService;
import org.talleto.hqc.cleanup.HeavyQueryCacheCleanupJobService.HeavyQueryCacheCleanupJob;
import org.talleto.hqc.service.fullsync.FullSyncFileService;
import org.talleto.hqc.service.fullsync.FullSyncRecord;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;


/**
 * The heavy query cache of the started program: marked methods of its beans are served from the cache
 * table, its cleanup job is scheduled at start (an hourly cron is refused for the midnight default) and drops
 * the expired entries; and the full sync files are kept in their system repository.
 */
class HeavyQueryCacheTest {
    /**
     * Static so the program and the full sync test share one home directory; the full sync test
     * writes its input file there.
     */
    @TempDir
    static File homeDir;
    static TestProgram program;

    /**
     * Public so the bean factory can proxy it; calls counts only runs that reach the real method,
     * so a cache hit leaves it unchanged.
     */
    public static class Sums {
        final AtomicInteger calls = new AtomicInteger();

        /**
         * A zero minimum duration keeps the fast sum from being passed over for being quick, and
         * equal bounds fix the expiry at 60,000 ms, long enough to outlast the test.
         */
        @HeavyQueryCache(hqcType = "test_sum", minCallableDurationMillis = 0, expiryLowerBound = 60_000,
                expiryUpperBound = 60_000)
        public long sum(int a, int b) {
            calls.incrementAndGet();
            return a + b;
        }
    }

    @BeforeAll
    static void start() throws IOException {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.hqcCleanupJobCron=0 0 * ? * * *\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void markedMethodOfABeanIsServedFromTheCacheTable() throws SQLException {
        Sums target = new Sums();
        // initializeBean runs the context's post-processors on an object the context did not
        // create, and the assertNotSame shows a proxy came back in place of the target.
        Sums sums = (Sums) program.context().getAutowireCapableBeanFactory().initializeBean(target, "sums");
        assertNotSame(target, sums, "the bean was not proxied");
        assertEquals(3, sums.sum(1, 2));
        // The second sum(1, 2) is served from the cache, so calls stays at 1; sum(2, 2) is a new
        // key, so calls goes to 2 and the table holds two test_sum rows, one per argument pair.
        assertEquals(3, sums.sum(1, 2));
        assertEquals(1, target.calls.get());
        assertEquals(4, sums.sum(2, 2));
        assertEquals(2, target.calls.get());
        assertEquals(2, rows("test_sum"));
    }

    @Test
    void cleanupJobIsScheduledAtMidnightAndDropsTheExpiredEntries() throws Exception {
        assertEquals("0 0 0 ? * * *", cronOf(HeavyQueryCacheCleanupJob.class), "an hourly cron was not refused");
        HeavyQueryCacheService cache = program.bean(HeavyQueryCacheService.class);
        // Zero bounds give an entry that is already expired once written; the valid config sets
        // only the lower bound, to 60,000 ms.
        HeavyQueryCacheConfig expired = HeavyQueryCacheConfig.builder().expiryLowerBound(0).expiryUpperBound(0).build();
        HeavyQueryCacheConfig valid = HeavyQueryCacheConfig.builder().expiryLowerBound(60_000).build();
        cache.get(() -> "old", String.class, "a", "test_cleanup", expired);
        cache.get(() -> "new", String.class, "b", "test_cleanup", valid);
        assertEquals(2, rows("test_cleanup"));
        // Lets a few milliseconds pass so the zero-expiry entry is strictly past its expiry when
        // the job runs.
        Thread.sleep(5);
        assertNull(ManualJobRun.run(program, HeavyQueryCacheCleanupJob.class));
        assertEquals(1, rows("test_cleanup"));
        // On a miss the supplier would give computed, so getting new back shows the live entry
        // survived the cleanup and is still served.
        assertEquals("new", cache.get(() -> "computed", String.class, "b", "test_cleanup", valid));
    }

    @Test
    void fullSyncFileIsSavedToItsSystemRepositoryMadeOnDemand() throws IOException {
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        FullSyncFileService service = program.bean(FullSyncFileService.class);
        // The system repository does not exist before the first save, which creates it.
        assertFalse(repositories.existsByRepoKey("jfrog-full-sync-info"));
        File file = new File(homeDir, "members.json");
        Files.writeString(file.toPath(), "{\"members\":2}");

        FullSyncRecord plain = service.saveFileToSystemRepo(file);
        assertTrue(repositories.existsByRepoKey("jfrog-full-sync-info"));
        assertEquals("members.json", plain.fullSyncFileRecord().path());
        // The one-argument save keeps the file name as the path and records -1 as the last event
        // id.
        assertEquals(-1, plain.lastEventId());
        assertEquals("{\"members\":2}", read(RepoPathFactory.create("jfrog-full-sync-info", "members.json")));

        FullSyncRecord stamped = service.saveFileToSystemRepo(file, 42, true);
        String name = stamped.fullSyncFileRecord().path();
        // With a timestamp requested, the path is the file name with the record's timestamp value
        // appended after members.json, and 42 is kept as the last event id.
        assertEquals("members.json" + stamped.fullSyncFileRecord().timestamp(), name);
        assertEquals(42, stamped.lastEventId());
        assertEquals("{\"members\":2}", read(RepoPathFactory.create("jfrog-full-sync-info", name)));

        service.undeployFromRepo(name);
        assertFalse(repositories.exists(RepoPathFactory.create("jfrog-full-sync-info", name)));
    }

    static String read(RepoPath path) throws IOException {
        try (ResourceStreamHandle handle = program.bean(InternalRepositoryService.class).getResourceStreamHandle(path)) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Counts the cache rows of one hqc type through a bound parameter; COUNT(*) returns exactly
     * one row, so a single next() moves onto it.
     */
    static int rows(String hqcType) throws SQLException {
        try (ResultSet rs = program.bean(JdbcHelper.class).executeSelectForSmallResults(
                "SELECT COUNT(*) FROM heavy_query_cache WHERE hqc_type = ?", hqcType)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Scans the jobs of every group for the one run by the given class and returns the cron of its
     * first trigger, or null when no job has that class; the cast expects that trigger to be a
     * cron trigger.
     */
    static String cronOf(Class<?> jobClass) throws Exception {
        Scheduler scheduler = program.bean(Scheduler.class);
        for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            if (scheduler.getJobDetail(key).getJobClass() == jobClass) {
                return ((CronTrigger) scheduler.getTriggersOfJob(key).getFirst()).getCronExpression();
            }
        }
        return null;
    }
}
