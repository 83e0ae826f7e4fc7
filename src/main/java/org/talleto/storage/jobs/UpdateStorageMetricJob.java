/*
 * Refreshes storage metrics through StorageMetricCollector.update whenever the internal context is
 * ready, and skips the run silently before that. buildRandomQuartzExp supplies the schedule: the
 * configured cron if it is non-blank and valid, otherwise a fifteen-minute cron with a random
 * starting minute.
 */
package org.talleto.storage.jobs;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.cron.CronUtils;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.service.StorageMetricCollector;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(jobName = JobName.UPDATE_STORAGE_METRIC,
        description = "Update Storage Metric",
        clusterSingleton = false,
        singleton = true,
        allowedAffinity = false,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM
)
public class UpdateStorageMetricJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        InternalArtifactoryContext context = InternalContextHelper.get();
        // When the context is not ready, nothing is logged and the run simply ends; the next
        // trigger tries again.
        if (context.isReady()) {
            StorageMetricCollector storageMetricCollector = context.beanForType(StorageMetricCollector.class);
            storageMetricCollector.update();
        }
    }

    /**
     * Each call may return a different minute offset unless a valid cron is configured, in which
     * case every call returns that cron.
     */
    public static String buildRandomQuartzExp() {
        String predefineExp = ConstantValues.updateStorageStatusJobCron.getString();
        // A blank or invalid configured value falls through to the random default instead of
        // producing an unusable schedule.
        if (!StringUtils.isBlank(predefineExp) && CronUtils.isValid(predefineExp)) {
            return predefineExp;
        }

        // Run every 15 minutes, starting at a random minute offset
        int minuteToStart = ThreadLocalRandom.current().nextInt(0, 14);
        // nextInt(0, 14) yields 0 to 13 inclusive; with 4 the result is "0 4/15 * ? * *", which
        // fires at second 0 of minutes 4, 19, 34 and 49 of every hour.
        return String.format("0 %d/15 * ? * *", minuteToStart);
    }

}
