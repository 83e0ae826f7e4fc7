/*
 * Scheduled job that, when fired, looks up the PackageJobController bean and asks it to run the Go
 * cache cleanup service by name. buildQuartzExp supplies its cron schedule. The annotation runs it
 * as the system user, as a singleton across the cluster.
 */
package org.talleto.ph.jobs;

import com.jfrog.ph.acl.service.PackageJobController;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.cron.CronUtils;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;

@JobCommand(
        jobName = JobName.GO_CACHE_CLEANUP,
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        clusterSingleton = true,
        description = "Go Remote Cache Cleanup Job",
        allowedAffinity =  false
)
public class GoCacheCleanupJob extends QuartzCommand {

    /**
     * Passed to PackageJobController.run to select the service to execute.
     */
    public static final String GO_CLEANUP_SERVICE = "GoCacheCleanupService";

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        PackageJobController packageJobController = ContextHelper.get().beanForType(PackageJobController.class);
        packageJobController.run(GO_CLEANUP_SERVICE);
    }

    public static String buildQuartzExp() {
        //if not defined (or invalid) in system props then run every 7 days at 03:16 by default
        var predefinedExp = ConstantValues.goRemoteCacheCleanupJobCron.getString();
        // A configured expression is used only if it is non-blank and CronUtils accepts it. In the
        // default, the day-of-month field 1/7 fires on days 1, 8, 15, 22 and 29, so the seven-day
        // interval restarts at each month's start.
        if (!StringUtils.isBlank(predefinedExp) && CronUtils.isValid(predefinedExp)) {
            return predefinedExp;
        } else {
            return "0 16 3 1/7 * ? *";
        }
    }

}
