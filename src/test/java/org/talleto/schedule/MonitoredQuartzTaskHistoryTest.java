/*
 * Checks that a monitored task wrapper inserts a task_history row when it starts and updates that
 * row as its status changes. Each check reads the row back by run id through plain SQL. Each
 * wrapper wraps a proxy task whose answers come from a small map. All tests share one started
 * program and its database, so run ids keep growing across tests.
 */
package org.talleto.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.QuartzTaskHistoryService;
import org.talleto.test.TestProgram;

class MonitoredQuartzTaskHistoryTest {
    @TempDir
    static File homeDir;
    private static TestProgram program;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Empty TaskCallback subclass; its simple name is what the history row records as the task
     * type.
     */
    static class ProbeJob extends TaskCallback {
    }

    @Test
    void scheduledRunIsRecordedFromStartToCompletion() throws Exception {
        MonitoredQuartzTask task = monitored("probe-1", false);
        task.start(null);
        // With a null start argument the row shows scheduler as the username, the manual flag as
        // the text false, and a null message.
        assertEquals(List.of("ProbeJob", "probe-1", "false", "scheduler", "IN_PROGRESS", "null"), row(task.getRunId()));
        task.completed();
        assertEquals("COMPLETED", row(task.getRunId()).get(4));
        // finish_time is read as text and parsed, so a missing value fails the parse instead of
        // passing the comparison.
        assertTrue(Long.parseLong(finishTime(task.getRunId())) > 0);
    }

    @Test
    void failedRunKeepsItsStatusAndMessageWhenItCompletesAfter() throws Exception {
        MonitoredQuartzTask task = monitored("probe-2", false);
        task.start(null);
        // An intermediate status and message are written to the run's row at once.
        task.setCurrentStatus(QuartzTaskHistoryInfo.Status.PAUSED, "waiting");
        assertEquals(List.of("PAUSED", "waiting"), row(task.getRunId()).subList(4, 6));
        // completed after fail leaves FAILED and its message in place instead of overwriting them
        // with COMPLETED.
        task.fail("disk full");
        task.completed();
        assertEquals(List.of("FAILED", "disk full"), row(task.getRunId()).subList(4, 6));
        // A second wrapper for the same task id gets a larger run id, so each start inserts a new
        // row.
        MonitoredQuartzTask next = monitored("probe-2", false);
        next.start(null);
        assertTrue(next.getRunId() > task.getRunId());
    }

    /**
     * Default interface methods run their own bodies; every other method is looked up by name in
     * the map. An unlisted method gets null, which suits only methods that return objects.
     */
    private static MonitoredQuartzTask monitored(String taskId, boolean manual) {
        Map<String, Object> answers = Map.of("getTaskId", taskId, "getType", ProbeJob.class,
                "isManuallyActivated", manual, "isAboutToPause", false);
        InternalTask task = (InternalTask) Proxy.newProxyInstance(InternalTask.class.getClassLoader(),
                new Class<?>[]{InternalTask.class}, (proxy, method, args) -> method.isDefault()
                        ? InvocationHandler.invokeDefault(proxy, method, args)
                        : answers.get(method.getName()));
        // The third argument is a separate id built by prefixing the task id.
        return new MonitoredQuartzTask(task, program.bean(QuartzTaskHistoryService.class), "ext-" + taskId);
    }

    /**
     * Reads the six history columns of a run as strings. String.valueOf turns a null status
     * message into the text null, which the expectations compare against.
     */
    private static List<String> row(int runId) throws SQLException {
        try (ResultSet rs = program.bean(ArtifactoryJdbcHelper.class).executeSelectForSmallResults("SELECT task_type, "
                + "task_id, manually_activated, username, status, status_message FROM task_history WHERE run_id = ?",
                runId)) {
            assertTrue(rs.next());
            return List.of(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                    String.valueOf(rs.getString(6)));
        }
    }

    private static String finishTime(int runId) throws SQLException {
        try (ResultSet rs = program.bean(ArtifactoryJdbcHelper.class).executeSelectForSmallResults(
                "SELECT finish_time FROM task_history WHERE run_id = ?", runId)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
