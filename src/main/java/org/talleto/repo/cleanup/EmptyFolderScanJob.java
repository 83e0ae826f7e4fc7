package org.talleto.repo.cleanup;

import java.util.concurrent.ThreadLocalRandom;

import org.quartz.JobExecutionContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.QuartzCommand;

/**
 * Runs the empty folder scan.
 */
public class EmptyFolderScanJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        ContextHelper.get().beanForType(EmptyFolderScanService.class).scanEmptyFolders();
    }

    /**
     * @return a cron that runs the scan every 10 minutes, from a random minute offset so that
     * servers do not all scan at once
     */
    public static String buildRandomQuartzExp() {
        int minuteToStart = ThreadLocalRandom.current().nextInt(0, 10);
        return String.format("0 %d/10 * ? * *", minuteToStart);
    }
}
