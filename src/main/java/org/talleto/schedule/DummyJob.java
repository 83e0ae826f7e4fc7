package org.talleto.schedule;

import org.quartz.JobExecutionContext;

/**
 * A job that does nothing: the placeholder command of a {@link StopCommand} that names its job by
 * {@link ScheduleJobEnum} instead.
 */
public class DummyJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        // nothing to do
    }
}
