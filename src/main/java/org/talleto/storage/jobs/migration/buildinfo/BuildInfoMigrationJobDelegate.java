package org.talleto.storage.jobs.migration.buildinfo;

import org.slf4j.Logger;

/**
 * A delegate used by a build info migration job to perform the actual (and specific) migration logic.
 */
public interface BuildInfoMigrationJobDelegate {
    /**
     * Increments the count of elements that were successfully migrated throughout the job's runtime.
     */
    public void incrementTotalDone();

    /**
     * Increments the count of elements that were successfully migrated in the current batch.
     */
    public void incrementCurrentBatchCount();

    /**
     * @return the job specific logger
     */
    public Logger log();

    /**
     * Performs the migration for a specific element that is needed.
     *
     * @param nodeId The builds node id
     */
    void migrateBuildJsonToRepo(long nodeId) throws BuildInfoCalculationFatalException;

    /**
     * Handles an exception thrown while migrating the given node.
     */
    public void handleExceptionDuringMigration(long nodeId, Exception e);

    /**
     * Marks the given task as finished.
     */
    public void markTaskAsFinished(String taskName);
}
