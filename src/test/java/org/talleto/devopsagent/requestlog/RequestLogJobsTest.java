/*
 * Starts one program with devops troubleshooting on, a 200 ms request-log flush interval and a
 * retention delete batch of two rows, then records which of the three request-log job types have
 * active tasks right after the start. The tests share that program and its database. Each test
 * writes rows through the service or raw inserts, runs or awaits one job, and reads the outcome
 * back through rows(). The flush test tags its rows with repo key "flushprobe" and the current
 * time, and the retention test uses "libs", so the two tests do not see each other's rows.
 */
package org.talleto.devopsagent.requestlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.devopsagent.requestlog.job.RequestLogFlushJob;
import org.talleto.devopsagent.requestlog.job.RequestLogsGinReindexJob;
import org.talleto.devopsagent.requestlog.job.RequestLogsRetentionJob;
import org.talleto.schedule.TaskService;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.service.OutboundRequestLogService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The request logs of the started program with devops troubleshooting on: the start schedules their jobs, which
 * write the buffered outbound requests, prune old rows of both tables and rebuild their full-text indexes.
 */
class RequestLogJobsTest {
    /**
     * One day in milliseconds, 86,400,000; the retention test dates rows 8 and 6 days back and
     * expects the cutoff to fall between them.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * The %s is filled with a table name, so one template serves both log tables; the two
     * placeholders bind request_time and request_url, and repo_key is fixed to 'libs' so the
     * retention test can select only its own rows.
     */
    private static final String INSERT = "INSERT INTO %s (request_time, repo_key, http_method, request_url, "
            + "status_code, duration_ms) VALUES (?, 'libs', 'GET', ?, 200, 5)";

    /**
     * Static, so JUnit creates one directory for the whole class, and it stays the program's home
     * for every test.
     */
    @TempDir
    static File homeDir;
    static TestProgram program;
    static ArtifactoryJdbcHelper jdbc;
    static List<String> scheduledAtStart;

    @BeforeAll
    static void start() throws Exception {
        // The properties file is written before the program reads it; with a batch size of 2, the
        // five old rows per table take three delete chunks (2, 2, 1).
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.devopsTroubleshootingEnabled=true
                        artifactory.devopsAgentRequestLogFlushIntervalMs=200
                        artifactory.devopsAgentRequestLogRetentionDeleteBatchSize=2
                        artifactory.devopsAgentRequestLogRetentionDeleteBatchSleepMs=1
                        """);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        jdbc = program.bean(ArtifactoryJdbcHelper.class);
        TaskService tasks = program.bean(TaskService.class);
        // Checked before any test runs a job by hand, so only the start's own scheduling counts; a
        // type with no active task drops out, and the assertion then shows which one is missing.
        scheduledAtStart = List.of(RequestLogFlushJob.class, RequestLogsRetentionJob.class,
                        RequestLogsGinReindexJob.class).stream()
                .filter(type -> tasks.hasActiveTasks(task -> task.getType() == type))
                .map(Class::getSimpleName).toList();
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void startSchedulesTheJobsAndBufferedOutboundRequestsAreWrittenOnTheFlushInterval() throws Exception {
        assertEquals(List.of("RequestLogFlushJob", "RequestLogsRetentionJob", "RequestLogsGinReindexJob"),
                scheduledAtStart);
        OutboundRequestLogService service = program.bean(OutboundRequestLogService.class);
        long now = System.currentTimeMillis();
        for (int status : new int[]{200, 404}) {
            service.enqueueOutbound(OutboundRequestLogRow.builder().requestTime(now).traceId("t" + status)
                    .repoKey("flushprobe").httpMethod("GET").requestUrl("http://localhost/x/" + status)
                    .statusCode(status).durationMs(7).build());
        }
        // Waits on flush-job runs until a full-text match on 'flushprobe' finds both rows, which
        // also proves the search vector was filled when the rows were written.
        ManualJobRun.awaitRuns(program, RequestLogFlushJob.class, () -> rows("SELECT status_code || ' ' || trace_id FROM "
                + "outbound_request_logs WHERE search_vector @@ to_tsquery('simple', 'flushprobe')").size() == 2);
        // Ordering by status code makes the expected list stable: "200 t200" before "404 t404".
        assertEquals(List.of("200 t200", "404 t404"), rows("SELECT status_code || ' ' || trace_id FROM "
                + "outbound_request_logs WHERE repo_key = 'flushprobe' ORDER BY status_code"));
    }

    @Test
    void retentionDeletesTheRowsOlderThanTheRetentionDaysFromBothTablesInChunks() throws Exception {
        long now = System.currentTimeMillis();
        for (String table : List.of("request_logs", "outbound_request_logs")) {
            for (int i = 0; i < 5; i++) {
                // Five rows per table at 8 days old, more than two delete batches' worth, so the
                // chunked delete must loop.
                jdbc.executeUpdate(INSERT.formatted(table), now - 8 * DAY, "http://localhost/old/" + i);
            }
            jdbc.executeUpdate(INSERT.formatted(table), now - 6 * DAY, "http://localhost/kept");
        }
        assertNull(ManualJobRun.run(program, RequestLogsRetentionJob.class));
        for (String table : List.of("request_logs", "outbound_request_logs")) {
            assertEquals(List.of("http://localhost/kept"), rows("SELECT request_url FROM " + table
                    + " WHERE repo_key = 'libs'"));
        }
    }

    @Test
    void reindexRebuildsTheFullTextIndexesOfBothTables() throws Exception {
        List<String> indexes = List.of("request_logs_search_vector_idx", "outbound_rl_search_vector_idx");
        List<String> before = new ArrayList<>();
        for (String index : indexes) {
            // Cast to text so rows() can read it as a string; a rebuilt index gets a new
            // relfilenode, so this is the value compared after the job.
            before.add(rows("SELECT relfilenode::text FROM pg_class WHERE relname = ?", index).getFirst());
        }
        assertNull(ManualJobRun.run(program, RequestLogsGinReindexJob.class));
        for (int i = 0; i < indexes.size(); i++) {
            assertNotEquals(before.get(i), rows("SELECT relfilenode::text FROM pg_class WHERE relname = ?",
                    indexes.get(i)).getFirst());
        }
    }

    /**
     * Returns the first column of each result row as a string, in result order; params bind to the
     * ? placeholders, and try-with-resources closes the result set even when reading fails.
     */
    static List<String> rows(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = jdbc.executeSelectForSmallResults(sql, params)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
