package org.talleto.event.queue;

import java.util.List;
import java.util.Set;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;

/**
 * A source of persistent queue configurations. A repository based registrar gets queues for every repository
 * that matches its package type and repository types; another one gets one queue under its override name.
 */
public interface QueueConfigurationRegistrar {

    /**
     * @param repoKey the repository (empty for a registrar that is not repository based)
     */
    List<QueueConfiguration> getConfigurations(String repoKey);

    default boolean isRepoBaseRegistrar() {
        return true;
    }

    /**
     * The queue (key) name of a registrar that is not repository based.
     */
    default String getOverrideQueueName() {
        return null;
    }

    /**
     * Package type of the repositories to register for; null means any.
     */
    default PackageType getPackageType() {
        return null;
    }

    /**
     * Repository types to register for; empty means any.
     */
    default Set<RepoType> getRepoTypes() {
        return Set.of();
    }

    default boolean shouldBeRegistered() {
        return true;
    }
}
