package org.talleto.repo.cleanup;

import org.talleto.api.repo.cleanup.VirtualCacheCleanupService;
import org.talleto.spring.ReloadableBean;

/**
 * Adds the clean entry point called by the virtual cache cleanup job.
 */
public interface InternalVirtualCacheCleanupService extends VirtualCacheCleanupService, ReloadableBean {

    /**
     * Clean method invoked by the virtual cache cleanup job
     */
    void clean();
}
