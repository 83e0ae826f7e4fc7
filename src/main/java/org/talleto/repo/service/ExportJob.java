package org.talleto.repo.service;

import org.quartz.JobExecutionContext;
import org.talleto.schedule.QuartzCommand;

/**
 * The job that exports the system or a repository. Other jobs name it as a command they cannot run
 * beside.
 */
public class ExportJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        throw new UnsupportedOperationException("System and repository export is not available yet");
    }
}
