/*
 * Schedules a recurring cleanup of the heavy query cache table once the application context is
 * created. The cron comes from configuration but is checked first. An invalid expression falls
 * back to the daily default, as does one whose gap between its next two firings is under one day
 * or over seven. The scheduled Quartz job looks up HeavyQueryCacheService from the context at run
 * time and calls its cleanup.
 */
package org.talleto.hqc.cleanup;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.cron.CronUtils;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ContextCreationListener;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class HeavyQueryCacheCleanupJobService implements ContextCreationListener {
    @VisibleForTesting
    static final String CLEANUP_JOB_DEFAULT_CRON = "0 0 0 ? * * *"; // midnight

    /**
     * Inclusive bounds, in whole days, on the gap between consecutive firings.
     */
    private static final int CLEANUP_JOB_MIN_DAYS = 1;
    private static final int CLEANUP_JOB_MAX_DAYS = 7;

    private final TaskService taskService;

    @Override
    public void onContextCreated() {
        String cronExpression = getCronExpression();
        Task task = TaskUtils.createCronTask(HeavyQueryCacheCleanupJob.class, cronExpression);
        log.debug("Scheduling HeavyQueryCacheCleanupJob to run with Cron expression: {}", cronExpression);
        taskService.startTask(task, false);
        log.debug("Scheduled HeavyQueryCacheCleanupJob to run with Cron expression: {}", cronExpression);
    }

    @VisibleForTesting
    @NonNull
    String getCronExpression() {
        String cronExpression = ConstantValues.hqcCleanupJobCron.getString();
        if (!CronUtils.isValid(cronExpression)) {
            log.debug("The cron {} is invalid, setting default {}.", cronExpression, CLEANUP_JOB_DEFAULT_CRON);
            return CLEANUP_JOB_DEFAULT_CRON;
        }

        // Both firings are expressed as UTC LocalDateTime, so the gap is measured without local
        // time-zone shifts.
        LocalDateTime nextExecution = LocalDateTime.ofInstant(CronUtils.getNextExecution(cronExpression).toInstant(), ZoneOffset.UTC);
        // The second firing is computed from the epoch millis of the first, giving the gap between
        // two consecutive runs. Only this first gap is checked, so a cron with uneven gaps is
        // judged by its next two runs alone.
        LocalDateTime nextExecutionAfter = LocalDateTime.ofInstant(CronUtils.getNextExecutionAfter(cronExpression, nextExecution.atZone(ZoneOffset.UTC).toInstant().toEpochMilli()).toInstant(), ZoneOffset.UTC);
        Duration between = Duration.between(nextExecution, nextExecutionAfter);

        // Truncates to whole days. A 36-hour gap gives 1 and passes; a 12-hour gap gives 0 and an
        // 8-day gap gives 8, both replaced by the default.
        long intervalDays = TimeUnit.SECONDS.toDays(between.getSeconds());

        if (intervalDays < CLEANUP_JOB_MIN_DAYS || intervalDays > CLEANUP_JOB_MAX_DAYS) {
            log.debug("The cron {} is out of bounds. Allowed interval is {}-{} days, setting default {}.", cronExpression, CLEANUP_JOB_MIN_DAYS, CLEANUP_JOB_MAX_DAYS, CLEANUP_JOB_DEFAULT_CRON);
            return CLEANUP_JOB_DEFAULT_CRON;
        }

        return cronExpression;
    }

    @JobCommand(
            jobName = JobName.HEAVY_QUERY_CACHE_CLEANUP,
            description = "Heavy query cache DB table cleanup job",
            singleton = true,
            schedulerUser = TaskUser.SYSTEM
    )
    public static class HeavyQueryCacheCleanupJob extends QuartzCommand {

        @Override
        protected void onExecute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
            log.debug("Heavy query cache DB table cleanup job has started at {}", jobExecutionContext.getFireTime());
            ContextHelper.get().beanForType(HeavyQueryCacheService.class).runCleanup();
            log.debug("Heavy query cache DB table cleanup job has finished. Job run time: {}, Next run at: {}", jobExecutionContext.getJobRunTime(), jobExecutionContext.getNextFireTime());
        }
    }
}
