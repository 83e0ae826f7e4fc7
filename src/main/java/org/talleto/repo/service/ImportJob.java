package org.talleto.repo.service;

import org.quartz.JobExecutionContext;
import org.talleto.schedule.QuartzCommand;

/**
 * The job that imports a system or repository export. Other jobs name it as a command they cannot
 * run beside.
 */
public class ImportJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        throw new UnsupportedOperationException("System and repository import is not available yet");
    }
}
