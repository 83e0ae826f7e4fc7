/*
 * A single action passed to InternalTask.start; it may throw JobExecutionException.
 */
package org.talleto.schedule;

import org.quartz.JobExecutionException;

@FunctionalInterface
interface InternalQuartzCommand {
    void runCommand() throws JobExecutionException;
}
