/*
 * Starts a program with devops troubleshooting on, a flush schedule that fires every second and a
 * retention delete batch of two rows with a 1 ms pause. One test logs events and polls the catalog
 * tables through await until the flush job has stored them; another writes templates and raw rows
 * straight through the DAOs, runs the retention job once and checks what survives; the last
 * rebuilds the full-text index. The rows and count helpers run SQL through the JDBC helper and
 * read only the first column of each row as text.
 */
package org.talleto.devopsagent.errorcatalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.devopsagent.errorcatalog.job.ErrorCatalogFlushJob;
import org.talleto.devopsagent.errorcatalog.job.ErrorCatalogGinReindexJob;
import org.talleto.devopsagent.errorcatalog.job.ErrorCatalogRetentionJob;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogDao;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogTemplateDao;
import org.talleto.storage.db.devopsagent.errorcatalog.model.RawEventInsertRequest;
import org.talleto.storage.db.devopsagent.errorcatalog.model.TemplateUpsertRequest;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The error catalog of the started program with devops troubleshooting on: errors logged anywhere are flushed
 * into the catalog on the flush schedule, old rows are pruned, the full-text index is rebuilt.
 */
class ErrorCatalogJobsTest {
    /**
     * One day in milliseconds, used to date rows 31 and 40 days back.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    static File homeDir;
    static TestProgram program;
    static ArtifactoryJdbcHelper jdbc;

    @BeforeAll
    static void start() {
        // The six-field cron with a seconds field fires every second, so await does not wait long
        // for a flush.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.devopsTroubleshootingEnabled=true
                artifactory.errorCatalogFlushCron=* * * ? * *
                artifactory.errorCatalogRetentionDeleteBatchSize=2
                artifactory.errorCatalogRetentionDeleteBatchSleepMs=1
                """));
        jdbc = program.bean(ArtifactoryJdbcHelper.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void loggedErrorsReachTheCatalogOnTheFlushScheduleAndAddUpPerSignature() throws Exception {
        // A random word keeps this test's template apart from rows left by other runs or tests.
        String word = "probe" + UUID.randomUUID().toString().replace("-", "");
        String template = "Upload of {} failed " + word;
        Logger logger = LoggerFactory.getLogger("org.talleto.probe.Uploader");
        // SLF4J takes a trailing Throwable as the exception, so "{}" is filled by the file name
        // alone.
        logger.error(template, "a.jar", new IllegalStateException("disk full"));
        logger.error(template, "b.jar", new IllegalStateException("disk full"));
        logger.warn(template, "c.jar", new IllegalStateException("disk full"));
        LoggerFactory.getLogger("org.talleto.devopsagent.errorcatalog.job.Probe").error(template, "d.jar");
        // Exactly two raw rows arrive: the WARN event and the error from a logger under the
        // catalog's own job package are not recorded.
        await(() -> count("SELECT COUNT(*) FROM error_catalog e JOIN error_catalog_templates t ON t.id = "
                + "e.template_id WHERE t.template_message = ?", template) == 2);
        // Occurrences of one signature add up in a single template row, which keeps severity,
        // logger and exception class.
        assertEquals(List.of("2|ERROR|org.talleto.probe.Uploader|java.lang.IllegalStateException"), rows(
                "SELECT occurrence_count || '|' || severity || '|' || logger_class || '|' || exception_class "
                        + "FROM error_catalog_templates WHERE template_message LIKE ?", "%" + word));
        // A raw row is the formatted message, " | ", then the exception class and its message.
        assertEquals(List.of("Upload of a.jar failed " + word + " | java.lang.IllegalStateException: disk full",
                "Upload of b.jar failed " + word + " | java.lang.IllegalStateException: disk full"), rows(
                "SELECT e.raw_message FROM error_catalog e JOIN error_catalog_templates t ON t.id = e.template_id "
                        + "WHERE t.template_message = ? ORDER BY e.raw_message", template));
        // The word matches through the same to_tsvector('simple') expression the full-text index
        // uses.
        assertEquals(1, count("SELECT COUNT(*) FROM error_catalog_templates WHERE to_tsvector('simple', "
                + "template_message) @@ plainto_tsquery('simple', ?)", word));

        logger.error(template, "e.jar", new IllegalStateException("disk full"));
        // A fifth event raises the same template's count to 3 and adds a third raw row; each is
        // awaited on its own.
        await(() -> count("SELECT COUNT(*) FROM error_catalog_templates WHERE template_message = ? "
                + "AND occurrence_count = 3", template) == 1);
        await(() -> count("SELECT COUNT(*) FROM error_catalog e JOIN error_catalog_templates t ON t.id = "
                + "e.template_id WHERE t.template_message = ?", template) == 3);
    }

    @Test
    void retentionDeletesOldRowsInChunksThenTheTemplatesLastSeenBeforeTheCutOff() throws Exception {
        ErrorCatalogTemplateDao templates = program.bean(ErrorCatalogTemplateDao.class);
        ErrorCatalogDao raw = program.bean(ErrorCatalogDao.class);
        long now = System.currentTimeMillis();
        String old = "old-" + UUID.randomUUID();
        String recent = "recent-" + UUID.randomUUID();
        // The old template's timestamps are both 40 days back; the recent one's are now.
        templates.upsertBatch(List.of(
                new TemplateUpsertRequest(old, "ERROR", "a.B", null, "old", 5, now - 40 * DAY, now - 40 * DAY),
                new TemplateUpsertRequest(recent, "ERROR", "a.B", null, "recent", 2, now, now)));
        // The unknown hash gets no entry, so the map holds only the two stored templates.
        Map<String, Long> ids = templates.findIdsBySignatureHashes(List.of(old, recent, "unknown"));
        assertEquals(2, ids.size());
        List<RawEventInsertRequest> rows = new ArrayList<>();
        // Five old rows with a batch size of 2 need more than one delete chunk.
        for (int i = 0; i < 5; i++) {
            rows.add(new RawEventInsertRequest(ids.get(old), now - 40 * DAY, "old " + i));
        }
        // A 31-day-old row under a recent template: rows go by their own time, so this one is
        // removed while its template stays.
        rows.add(new RawEventInsertRequest(ids.get(recent), now - 31 * DAY, "recent but old row"));
        rows.add(new RawEventInsertRequest(ids.get(recent), now, "recent row"));
        raw.insertBatch(rows);

        assertNull(ManualJobRun.run(program, ErrorCatalogRetentionJob.class));
        // Only the template last seen before the cut-off is removed.
        assertEquals(List.of(recent), rows("SELECT signature_hash FROM error_catalog_templates WHERE "
                + "signature_hash IN (?, ?)", old, recent));
        assertEquals(List.of("recent row"), rows("SELECT raw_message FROM error_catalog WHERE template_id IN (?, ?)",
                ids.get(old), ids.get(recent)));
    }

    @Test
    void reindexRebuildsTheTemplatesFullTextIndex() throws Exception {
        // relfilenode changes when Postgres rewrites the index into a new file, so a different
        // value shows the rebuild happened.
        String before = indexFile("error_catalog_templates_msg_fts_idx");
        assertNull(ManualJobRun.run(program, ErrorCatalogGinReindexJob.class));
        assertNotEquals(before, indexFile("error_catalog_templates_msg_fts_idx"));
    }

    static String indexFile(String index) throws Exception {
        // getFirst throws NoSuchElementException if no index of that name exists.
        return rows("SELECT relfilenode::text FROM pg_class WHERE relname = ?", index).getFirst();
    }

    /**
     * Reads column 1 of each row as a string; the result set is closed by try-with-resources.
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

    static long count(String sql, Object... params) throws Exception {
        // Parses the first row's value, so the query must return one numeric column.
        return Long.parseLong(rows(sql, params).getFirst());
    }

    /**
     * Unlike BooleanSupplier, lets the check throw the checked exceptions of the SQL helpers.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Waits for the flush job's runs on its schedule until the check holds.
     */
    static void await(Check check) throws Exception {
        ManualJobRun.awaitRuns(program, ErrorCatalogFlushJob.class, check::holds);
    }

    /**
     * Wraps any failure as unchecked so the method can be called without a throws clause.
     */
    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
