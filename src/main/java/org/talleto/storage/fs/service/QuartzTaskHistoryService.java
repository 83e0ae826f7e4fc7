package org.talleto.storage.fs.service;

import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;

/**
 * The run history of scheduled tasks.
 */
public interface QuartzTaskHistoryService {

    /**
     * Records a new run.
     *
     * @return the run id
     */
    int insert(String externalId, String taskType, String taskId, boolean manuallyActivated, String username);

    /**
     * Writes the given fields of a run (status, message, finish time).
     *
     * @return true when the run was found and updated
     */
    boolean update(QuartzTaskHistoryInfo taskHistoryInfo);

    void updateStatus(int runId, QuartzTaskHistoryInfo.Status status);

    void updateStatus(int runId, QuartzTaskHistoryInfo.Status status, String statusMessage);
}
