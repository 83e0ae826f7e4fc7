package org.talleto.schedule;

import java.util.List;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.cron.CronUtils;
import org.talleto.security.SystemAuthenticationToken;

/**
 * Base of the program's Quartz jobs. Quartz fires the job of a {@link Task} (the task id is in the job data);
 * the run goes through the task (which may refuse to start it, record it or lock it across the cluster) and
 * ends in {@link #onExecute}, with the program context bound and the job's user
 * ({@link JobCommand#schedulerUser()} / {@link JobCommand#manualUser()}) authenticated.
 */
@Slf4j
public abstract class QuartzCommand extends TaskCallback implements Job {

    /**
     * Key of the task id in the job data of a task's job.
     */
    public static final String TASK_ID_KEY = "task.id";

    private static final ThreadLocal<InternalTask> activeTask = new ThreadLocal<>();

    @Override
    public final void execute(JobExecutionContext callbackContext) throws JobExecutionException {
        String taskId = callbackContext.getMergedJobDataMap().getString(TASK_ID_KEY);
        ArtifactoryContext context = ContextHelper.get();
        if (context == null) {
            log.warn("No context to run task {} of {}", taskId, getClass().getName());
            return;
        }
        TaskService taskService = context.beanForType(TaskService.class);
        InternalTask task = taskService.getInternalActiveTask(taskId, true);
        if (task == null) {
            log.debug("Task {} of {} is not active, not running it", taskId, getClass().getName());
            return;
        }
        List<InternalTask> stoppedTasks = task.canStart() ? taskService.stopRelatedTasks(task) : null;
        if (stoppedTasks == null) {
            log.debug("Task {} cannot start now, skipping this run", taskId);
            if (task.isManuallyActivated()) {
                // a scheduled run has no history row before it starts: the last run's row stays as it is
                task.skip("Task could not start");
            }
            task.completed();
            return;
        }
        activeTask.set(task);
        try {
            task.start(() -> runAsTaskUser(task, context, callbackContext));
        } catch (JobExecutionException | RuntimeException e) {
            log.error("Task {} ({}) failed: {}", taskId, getClass().getSimpleName(), e.getMessage());
            log.debug("Task {} failed", taskId, e);
            task.fail(e.getMessage());
            throw e instanceof JobExecutionException jee ? jee : new JobExecutionException(e);
        } finally {
            activeTask.remove();
            task.completed();
            taskService.resumeTasks(stoppedTasks, taskId);
        }
    }

    private void runAsTaskUser(InternalTask task, ArtifactoryContext context, JobExecutionContext callbackContext)
            throws JobExecutionException {
        ArtifactoryContext previousContext = ArtifactoryContextThreadBinder.getArtifactoryContext();
        SecurityContext previousSecurity = SecurityContextHolder.getContext();
        try {
            ArtifactoryContextThreadBinder.bind(context);
            SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
            securityContext.setAuthentication(taskAuthentication(task));
            SecurityContextHolder.setContext(securityContext);
            onExecute(callbackContext);
        } finally {
            SecurityContextHolder.setContext(previousSecurity);
            if (previousContext != null) {
                ArtifactoryContextThreadBinder.bind(previousContext);
            } else {
                ArtifactoryContextThreadBinder.unbind();
            }
        }
    }

    private Authentication taskAuthentication(InternalTask task) {
        JobCommand jobCommand = getClass().getAnnotation(JobCommand.class);
        TaskUser user = jobCommand == null ? TaskUser.SYSTEM :
                (task.isManuallyActivated() ? jobCommand.manualUser() : jobCommand.schedulerUser());
        if (user == TaskUser.CURRENT && task.getAuthentication() != null) {
            return task.getAuthentication();
        }
        return new SystemAuthenticationToken();
    }

    /**
     * The work of the job.
     */
    protected abstract void onExecute(JobExecutionContext callbackContext) throws JobExecutionException;

    /**
     * The task whose run is going on in this thread.
     */
    protected InternalTask getActiveTask() {
        return activeTask.get();
    }

    /**
     * Cancels the task of the current run, so that it does not fire again.
     */
    protected void cancelMyself() {
        InternalTask task = getActiveTask();
        if (task == null) {
            log.warn("No active task to cancel for {}", getClass().getName());
            return;
        }
        ContextHelper.get().beanForType(TaskService.class).cancelTask(task.getTaskId(), false);
    }

    /**
     * The job's cron: the predefined expression if it is valid, otherwise a daily run at an hour and minute
     * chosen from the service id (so each server keeps its own time, spread over the day).
     */
    protected static String getRandomHourMinuteCron(String predefinedExp, String serviceId, String jobName) {
        if (StringUtils.isNotBlank(predefinedExp) && CronUtils.isValid(predefinedExp)) {
            return predefinedExp;
        }
        if (StringUtils.isNotBlank(predefinedExp)) {
            log.warn("Invalid cron expression '{}' for {}, using a random daily time", predefinedExp, jobName);
        }
        Random random = serviceId != null ? new Random((serviceId + "|" + jobName).hashCode()) : new Random();
        int minute = random.nextInt(60);
        int hour = random.nextInt(24);
        String cron = String.format("0 %d %d ? * *", minute, hour);
        log.debug("{} scheduled with cron: {}", jobName, cron);
        return cron;
    }
}
