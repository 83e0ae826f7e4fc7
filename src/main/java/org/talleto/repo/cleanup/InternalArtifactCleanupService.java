package org.talleto.repo.cleanup;

import org.talleto.api.repo.cleanup.ArtifactCleanupService;
import org.talleto.spring.ReloadableBean;

/**
 * Adds the clean entry point called by the artifact cleanup job.
 */
public interface InternalArtifactCleanupService extends ArtifactCleanupService, ReloadableBean {

    /**
     * Clean method invoked by the artifact cleanup job
     */
    void clean();
}
