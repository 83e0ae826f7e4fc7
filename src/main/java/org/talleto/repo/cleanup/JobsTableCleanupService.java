package org.talleto.repo.cleanup;

import org.talleto.spring.ReloadableBean;

/**
 * Cleanup service for the jobs table, run by its scheduled job.
 */
public interface JobsTableCleanupService extends ReloadableBean {

    /**
     * Clean method invoked by the jobs cleanup job
     */
    void clean();
}
