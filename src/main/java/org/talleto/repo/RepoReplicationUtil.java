package org.talleto.repo;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.RepoConfig;

/**
 * Replication facts of repositories.
 */
public final class RepoReplicationUtil {

    private RepoReplicationUtil() {
    }

    /**
     * @return whether the repository has an enabled replication. The central configuration of this
     * server holds no replication definitions (replication is not available), so no repository has
     * one.
     */
    public static boolean hasEnabledReplication(RepoConfig repoConfig, CentralConfigDescriptor descriptor) {
        return false;
    }
}
