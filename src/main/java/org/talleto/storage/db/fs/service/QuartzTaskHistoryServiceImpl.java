/*
 * Records task runs in the task history table through the JDBC helper. insert opens a row with
 * IN_PROGRESS status and the current time, and returns the run id that the database generates. The
 * update methods later change that row by its run id, so callers must keep the id that insert
 * returned. Every SQLException is turned into a StorageException that carries the database
 * message.
 */
package org.talleto.storage.db.fs.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.QuartzTaskHistoryService;

/**
 * The task history table: one row per run, opened IN_PROGRESS with its start time.
 */
@Slf4j
@Service
public class QuartzTaskHistoryServiceImpl implements QuartzTaskHistoryService {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public QuartzTaskHistoryServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public int insert(String externalId, String taskType, String taskId, boolean manuallyActivated, String username) {
        // INSERT ... RETURNING yields a result row, so it goes through the select call rather than
        // executeUpdate; start_time is the epoch millis at the moment of the call.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("INSERT INTO task_history (external_id, "
                        + "task_type, task_id, manually_activated, username, status, start_time) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING run_id", externalId, taskType, taskId,
                manuallyActivated, username, QuartzTaskHistoryInfo.Status.IN_PROGRESS, System.currentTimeMillis())) {
            // Reads the single returned row, whose column 1 is the new run_id.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new StorageException("Could not record a run of task " + taskId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean update(QuartzTaskHistoryInfo info) {
        // True only when exactly one row matched the run id; an unknown id gives false.
        return update("UPDATE task_history SET status = ?, status_message = ?, finish_time = ? WHERE run_id = ?",
                info.getStatus(), info.getStatusMessage(), info.getFinishedDate(), info.getRunId()) == 1;
    }

    @Override
    public void updateStatus(int runId, QuartzTaskHistoryInfo.Status status) {
        // The affected-row count is dropped, so an unknown run id passes silently here and in the
        // three-argument overload.
        update("UPDATE task_history SET status = ? WHERE run_id = ?", status, runId);
    }

    @Override
    public void updateStatus(int runId, QuartzTaskHistoryInfo.Status status, String statusMessage) {
        update("UPDATE task_history SET status = ?, status_message = ? WHERE run_id = ?", status, statusMessage, runId);
    }

    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not update the task history: " + e.getMessage(), e);
        }
    }
}
