package org.talleto.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedFileNamingAndTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;
import org.talleto.traffic.TrafficEntry.TrafficAction;
import org.talleto.traffic.TrafficEntry.TrafficActor;
import org.talleto.traffic.context.TrafficContextThreadLocal;
import org.talleto.traffic.stats.RepoTrafficStatsCollectionJob;

/**
 * The traffic of the started program: entries handed to the traffic service are written to the traffic log
 * and counted per hour and day by the collection job; the thread's traffic context gives their origin.
 */
class TrafficTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static ArtifactoryJdbcHelper jdbc;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("all");
        virtual.setPackageType(RepoType.Generic);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("libs"));
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("libs", RepoType.Generic),
                LocalRepoConfig.create("other", RepoType.Generic), virtual), false);
        jdbc = program.bean(ArtifactoryJdbcHelper.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void unbind() {
        TrafficContextThreadLocal.unbind();
    }

    static void upload(String repoPath, long size) {
        program.bean(TrafficService.class).handleTrafficEntry(TrafficEntry.builder().action(TrafficAction.UPLOAD)
                .actor(TrafficActor.USER).repoPath(repoPath).size(size).transferredSize(size).build());
    }

    /**
     * Rows of both tables as "table|origin|originType|repo|repoType|package|count|bytes".
     */
    static List<String> rows(String originRepoKey) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String table : List.of("repo_traffic_stats_hourly", "repo_traffic_stats_daily")) {
            try (ResultSet rs = jdbc.executeSelectForSmallResults("SELECT origin_repo_key, origin_repo_type, repo_key, "
                    + "repo_type, package_type, request_count, total_transferred_size FROM " + table
                    + " WHERE origin_repo_key = ?", originRepoKey)) {
                while (rs.next()) {
                    rows.add(String.join("|", table.substring(19), rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)));
                }
            }
        }
        return rows;
    }

    @Test
    void collectionJobAddsCountsAndBytesPerHourAndDayAndDropsRowsPastRetention() throws Exception {
        jdbc.executeUpdate("INSERT INTO repo_traffic_stats_hourly (update_time, action, actor, redirect_target, repo_key, "
                + "request_count, total_transferred_size) VALUES (?, 'UPLOAD', 'USER', 'DIRECT', 'old', 1, 1)", 3_600_000L);
        upload("libs/a.bin", 10);
        upload("libs/b.bin", 5);
        assertNull(ManualJobRun.run(program, RepoTrafficStatsCollectionJob.class));
        assertEquals(List.of("hourly|libs|local|libs|local|generic|2|15", "daily|libs|local|libs|local|generic|2|15"),
                rows("libs"));
        upload("libs/a.bin", 7);
        assertNull(ManualJobRun.run(program, RepoTrafficStatsCollectionJob.class));
        assertEquals(List.of("hourly|libs|local|libs|local|generic|3|22", "daily|libs|local|libs|local|generic|3|22"),
                rows("libs"));
        try (ResultSet rs = jdbc.executeSelectForSmallResults("SELECT COUNT(*) FROM repo_traffic_stats_hourly WHERE repo_key = 'old'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void threadContextGivesTheOriginRepositoryUntilUnboundAndAnUnknownOriginKeepsTheRepositoryType() throws Exception {
        TrafficContextThreadLocal.bind("all");
        TrafficContextThreadLocal.setTrafficLogV3Context("libs", "c.bin");
        assertTrue(TrafficContextThreadLocal.isTrafficLogV3Flow());
        assertEquals(program.bean(SecurityService.class).currentUsername(),
                TrafficContextThreadLocal.getTrafficContext().getUsername());
        TrafficContextThreadLocal.bind("all");
        assertFalse(TrafficContextThreadLocal.isTrafficLogV3Flow());
        upload("libs/c.bin", 4);
        TrafficContextThreadLocal.unbind();
        assertNull(TrafficContextThreadLocal.getTrafficContext());
        assertNull(ManualJobRun.run(program, RepoTrafficStatsCollectionJob.class));
        assertEquals(List.of("hourly|all|virtual|libs|local|generic|1|4", "daily|all|virtual|libs|local|generic|1|4"),
                rows("all"));
        TrafficContextThreadLocal.bind("gone");
        upload("libs/g.bin", 2);
        assertNull(ManualJobRun.run(program, RepoTrafficStatsCollectionJob.class));
        assertEquals(List.of("hourly|gone|null|libs|local|generic|1|2", "daily|gone|null|libs|local|generic|1|2"),
                rows("gone"));
    }

    @Test
    void trafficLogIsRolledOverAtTheNextPeriodOnlyWhenItHasLines() throws Exception {
        RollingFileAppender<?> appender = (RollingFileAppender<?>) ((LoggerContext) LoggerFactory.getILoggerFactory())
                .getLogger("TRAFFIC").getAppender("TRAFFIC");
        assertTrue(appender instanceof TrafficTimeBasedRollingFileAppender);
        TimeBasedFileNamingAndTriggeringPolicy<?> clock = ((TimeBasedRollingPolicy<?>) appender.getRollingPolicy())
                .getTimeBasedFileNamingAndTriggeringPolicy();
        File active = new File(appender.getFile());
        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis() + 400 * day;
        for (int i = 0; i < 3; i++) {
            Files.deleteIfExists(rolled(active, now + i * day).toPath()); // left by an earlier run
        }
        try {
            clock.setCurrentTime(now);
            upload("other/d.bin", 3);
            clock.setCurrentTime(now + day);
            upload("other/e.bin", 3);
            assertTrue(Files.readString(rolled(active, now).toPath()).contains("other/d.bin"));
            assertFalse(Files.readString(active.toPath()).contains("other/d.bin"));
            Files.write(active.toPath(), new byte[0]);
            clock.setCurrentTime(now + 2 * day);
            upload("other/f.bin", 3);
            assertFalse(rolled(active, now + day).exists());
            assertTrue(Files.readString(active.toPath()).contains("other/f.bin"));
        } finally {
            clock.setCurrentTime(-1);
        }
    }

    static File rolled(File active, long time) {
        return new File(active.getParentFile(), "traffic." + Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
                .toLocalDate() + ".log");
    }
}
