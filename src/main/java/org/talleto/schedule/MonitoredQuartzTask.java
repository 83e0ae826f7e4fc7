/*
 * Wraps an InternalTask and mirrors its lifecycle into task history records through
 * QuartzTaskHistoryService, while Lombok forwards every other InternalTask call to the wrapped
 * task. A manually activated task gets its history record when it is built; a scheduled one gets a
 * fresh record at each start(). resume, pause checks and setCurrentStatus write interim statuses
 * under runId. fail, skip, a stopping break and completed() write a final status with a finish
 * time. The completed flag lets completed() write only when none of the others has already closed
 * the run.
 */
package org.talleto.schedule;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.talleto.storage.fs.service.QuartzTaskHistoryService;
import org.quartz.JobExecutionException;

@Slf4j
public class MonitoredQuartzTask implements InternalTask {

    /**
     * Lombok generates forwarding methods for every InternalTask method except the signatures
     * listed in ExcludedMethods, so only those methods here touch task history.
     */
    @Delegate(excludes = ExcludedMethods.class)
    private final InternalTask quartzTask;
    private final QuartzTaskHistoryService taskHistoryService;
    /**
     * May be null; it is passed unchanged to each history insert.
     */
    @Getter
    private final String externalId;

    /**
     * Starts true, and again at each scheduled run. fail, skip and a stopping break set it false, so
     * completed() won't overwrite the final status they already wrote.
     */
    private final AtomicBoolean completed = new AtomicBoolean(true);
    /**
     * The Lombok setter or setCompletionStatus(status, message) fills this; while it is null,
     * completed() records COMPLETED.
     */
    @Setter
    private QuartzTaskHistoryInfo.Status completionStatus;
    /**
     * Id of the current run's history record; every status write targets it, so it must be set
     * before any of them.
     */
    private int runId;
    private String statusMessage;

    MonitoredQuartzTask(
            InternalTask quartzTask,
            QuartzTaskHistoryService taskHistoryService,
            @Nullable String externalId) {
        Objects.requireNonNull(quartzTask, "quartzTask must be non-null");
        Objects.requireNonNull(taskHistoryService, "taskHistoryService must be non-null");

        this.quartzTask = quartzTask;
        this.taskHistoryService = taskHistoryService;
        this.externalId = externalId;

        // isManuallyActivated, getTaskId, getType and getUsername are forwarded to the wrapped
        // task.
        if (isManuallyActivated()) {
            runId = createHistoryRecord();
        }
    }

    @Override
    public void start(InternalQuartzCommand command) throws JobExecutionException {
        // Each scheduled start replaces runId, leaving the previous run's record as last written.
        // It also resets the flag so this run's completed() can record its outcome.
        if (!isManuallyActivated()) {
            log.trace("Overriding run ID: {}", runId);
            runId = createHistoryRecord();
            completed.set(true);
            log.trace("New run ID: {}", runId);
        }

        quartzTask.start(command);
    }

    @Override
    public boolean resume() {
        boolean resumed = quartzTask.resume();
        // IN_PROGRESS is written only when the wrapped task both resumed and reports that it is
        // running.
        if (resumed && isRunning()) {
            taskHistoryService.updateStatus(runId, QuartzTaskHistoryInfo.Status.IN_PROGRESS);
        }

        return resumed;
    }

    @Override
    public boolean resume(String stoppingTaskToken) {
        boolean resumed = quartzTask.resume(stoppingTaskToken);
        if (resumed && isRunning()) {
            taskHistoryService.updateStatus(runId, QuartzTaskHistoryInfo.Status.IN_PROGRESS);
        }

        return resumed;
    }

    @Override
    public void fail(String errorMsg) {
        // Cleared before writing so that a later completed() cannot replace FAILED.
        completed.set(false);
        boolean updated = updateTaskFinished(QuartzTaskHistoryInfo.Status.FAILED, errorMsg);
        if (!updated) {
            log.warn("Failed to update failure status for task with run ID: {}", runId);
        }
    }

    @Override
    public void skip(String skipMsg) {
        completed.set(false);
        updateTaskFinished(QuartzTaskHistoryInfo.Status.SKIPPED, skipMsg);
    }

    @Override
    public void completed() {
        // The wrapped task's completed() always runs first; history is written afterwards only if
        // no final status exists yet.
        quartzTask.completed();
        if (completed.get()) {
            // For example, after setCompletionStatus(null, "done") the record gets COMPLETED with
            // message "done".
            QuartzTaskHistoryInfo.Status successStatus = (completionStatus == null)
                    ? QuartzTaskHistoryInfo.Status.COMPLETED : completionStatus;
            updateTaskFinished(successStatus, statusMessage);
        }
    }

    @Override
    public void setCompletionStatus(QuartzTaskHistoryInfo.Status completionStatus, String statusMessage) {
        this.completionStatus = completionStatus;
        this.statusMessage = statusMessage;
    }

    @Override
    public void setCurrentStatus(QuartzTaskHistoryInfo.Status currentStatus) {
        // Delegates with a null message.
        setCurrentStatus(currentStatus, null);
    }

    @Override
    public void setCurrentStatus(QuartzTaskHistoryInfo.Status currentStatus, String statusMessage) {
        taskHistoryService.updateStatus(runId, currentStatus, statusMessage);
    }

    @Override
    public boolean blockIfPausedAndShouldBreak() {
        boolean pausedAndShouldBreak;
        // Record the PAUSED status before blocking while the task is paused
        if (quartzTask.isAboutToPause()) {
            taskHistoryService.updateStatus(runId, QuartzTaskHistoryInfo.Status.PAUSED);
            pausedAndShouldBreak = quartzTask.blockIfPausedAndShouldBreak();
        } else {
            pausedAndShouldBreak = quartzTask.blockIfPausedAndShouldBreak();
        }

        // A break ends the run as STOPPED with a finish time and clears the flag so completed()
        // keeps it. Otherwise, paused or not, the run is marked IN_PROGRESS again.
        if (pausedAndShouldBreak) {
            completed.set(false);
            updateTaskFinished(QuartzTaskHistoryInfo.Status.STOPPED, null);
        } else {
            taskHistoryService.updateStatus(runId, QuartzTaskHistoryInfo.Status.IN_PROGRESS);
        }

        return pausedAndShouldBreak;
    }

    @Override
    public int getRunId() {
        return runId;
    }

    @Override
    public String toString() {
        return getTaskId();
    }

    /**
     * Inserts a new history row from the external id, the task type's simple name, the task id,
     * the manual flag and the username; the int the service returns becomes runId.
     */
    private int createHistoryRecord() {
        return taskHistoryService.insert(
                externalId,
                getType().getSimpleName(),
                getTaskId(),
                isManuallyActivated(),
                getUsername());
    }

    /**
     * Builds the closing record with the current epoch milliseconds as finish time; the message
     * may be null. Returns the service's update result.
     */
    private boolean updateTaskFinished(QuartzTaskHistoryInfo.Status status, String statusMsg) {
        QuartzTaskHistoryInfo taskHistoryInfo = QuartzTaskHistoryInfo.builder()
                .runId(runId)
                .status(status)
                .statusMessage(statusMsg)
                .finishedDate(System.currentTimeMillis())
                .build();

        return taskHistoryService.update(taskHistoryInfo);
    }

    // A list of methods (by their method signature) that should not be delegated to the
    // wrapped task object.
    private interface ExcludedMethods {

        // These methods are implemented by this class
        int getRunId();

        void start(InternalQuartzCommand command);

        boolean resume();

        boolean resume(String stoppingTaskToken);

        void fail(String errorMsg);

        void skip(String skipMsg);

        void completed();

        void setCompletionStatus(QuartzTaskHistoryInfo.Status completionStatus);

        void setCompletionStatus(QuartzTaskHistoryInfo.Status completionStatus, String statusMessage);

        void setCurrentStatus(QuartzTaskHistoryInfo.Status currentStatus);

        void setCurrentStatus(QuartzTaskHistoryInfo.Status currentStatus, String statusMessage);

        boolean blockIfPausedAndShouldBreak();

    }
}
