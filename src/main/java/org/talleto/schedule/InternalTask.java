/*
 * A contract for internal scheduled tasks. It covers lifecycle control, cluster and singleton
 * flags, completion waiting and status reporting. The overloads taking a pausing or stopping task
 * ID let one task pause or stop another, then release it by that ID through resume. The status,
 * failure and skip hooks do nothing by default. Authentication and username are derived from the
 * task's attributes.
 */
package org.talleto.schedule;

import java.util.List;

import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.quartz.JobExecutionException;
import org.springframework.security.core.Authentication;

/**
 * Tags an artifactory internal task
 *
 */
public interface InternalTask extends Task {

    boolean isClusterSingleton();

    void setClusterSingleton(boolean clusterSingleton);

    void schedule(boolean waitForRunning);

    void cancel(boolean wait, long timeout);

    void pause(boolean wait);

    void pause(boolean wait, String pausingTaskId);

    void stop(boolean wait);

    void stop(boolean wait, String stoppingTaskId);

    boolean resume();

    void start(InternalQuartzCommand command) throws JobExecutionException;

    boolean resume(String stoppingTaskId);

    void completed();

    boolean waitForCompletion(long timeout);

    boolean canStart();

    boolean started();

    void lockState();

    void unlockState();

    boolean isSingleton();

    void setSingleton(boolean singleton);

    boolean shouldRescheduleTask();

    void setShouldRescheduleTask(boolean shouldReScheduleTask);

    /**
     * This hook does nothing by default; implementations that record completion override it.
     */
    default void setCompletionStatus(QuartzTaskHistoryInfo.Status completionStatus) {
    }

    default void setCompletionStatus(QuartzTaskHistoryInfo.Status completionStatus, String statusMessage) {
    }

    /**
     * Delegates with a null status message.
     */
    default void setCurrentStatus(QuartzTaskHistoryInfo.Status status) {
        setCurrentStatus(status, null);
    }

    default void setCurrentStatus(QuartzTaskHistoryInfo.Status status, String statusMessage) {
    }

    void rescheduleTask(long waitBeforeExecute);

    boolean isManuallyActivated();

    void setManuallyActivated(boolean manuallyActivated);

    boolean wasCompleted();

    String getTaskLockKeyIncludingKeyAttributes(List<String> keyAttributes);

    boolean waitingForProcess();

    void scheduleTask();

    void cancelTask();

    default void fail(String errorMsg) {
    }

    default void skip(String skipMsg) {
    }

    boolean isAboutToPause();

    default Authentication getAuthentication() {
        // Throws ClassCastException if the attribute holds something other than an Authentication.
        return (Authentication) getAttribute("TASK_AUTHENTICATION");
    }

    default String getUsername() {
        // Manually activated tasks report the principal and need an authentication attribute,
        // otherwise getPrincipal is called on null. Scheduled runs report "scheduler".
        return isManuallyActivated() ? getAuthentication().getPrincipal().toString() : "scheduler";

    }
}
