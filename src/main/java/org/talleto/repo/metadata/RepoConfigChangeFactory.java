package org.talleto.repo.metadata;

import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.springframework.stereotype.Component;

/**
 * Builds {@link RepoConfigChange} instances for repo create/update/delete flows.
 *
 * <p>The {@code create}/{@code update}/{@code delete} factories wrap {@link RepoConfigChange#createOf},
 * {@link RepoConfigChange#updateOf}, {@link RepoConfigChange#deleteOf} and resolve the repo metadata
 * via {@link RepoMetadataResolver}. Resolution only happens when
 * {@link org.talleto.common.ConstantValues#repoCudWorkerEventsEnabled} or
 * {@link org.talleto.common.ConstantValues#repoCudJfbusEventsEnabled} is enabled; otherwise the change's
 * metadata is not set.</p>
 *
 * <p>The {@link #enrich(RepoConfigChange)} method resolves the metadata on a change that was created
 * without these factories.</p>
 */
@Component
public class RepoConfigChangeFactory {

    private final RepoMetadataResolver metadataResolver;

    public RepoConfigChangeFactory(RepoMetadataResolver metadataResolver) {
        this.metadataResolver = metadataResolver;
    }

    public RepoConfigChange create(RepoConfig newRepoConfig) {
        // Create and update resolve metadata from the new config. Delete uses the old config, the
        // only one it has.
        return enrich(RepoConfigChange.createOf(newRepoConfig), newRepoConfig);
    }

    public RepoConfigChange update(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        return enrich(RepoConfigChange.updateOf(oldRepoConfig, newRepoConfig), newRepoConfig);
    }

    public RepoConfigChange delete(RepoConfig oldRepoConfig) {
        return enrich(RepoConfigChange.deleteOf(oldRepoConfig), oldRepoConfig);
    }

    /**
     * Resolves and assigns the repo metadata onto the change, gated by the same flags as the factories.
     * The metadata is resolved from the new config, or from the old config when there is no new one.
     * Returns {@code null} for a {@code null} change.
     */
    public RepoConfigChange enrich(RepoConfigChange change) {
        if (change == null) {
            return null;
        }
        // Same choice as the factories: the new config first, the old one when there is no new
        // config.
        RepoConfig source = change.getNewRepoConfig() != null ? change.getNewRepoConfig() : change.getOldRepoConfig();
        return enrich(change, source);
    }

    private RepoConfigChange enrich(RepoConfigChange change, RepoConfig source) {
        // When both flags are off, the resolver is never called and the change keeps whatever
        // metadata it already had. The flags are read on every call, not cached here.
        if (isRepoCudEventsEnabled()) {
            change.setRepoMetadata(metadataResolver.resolve(source));
        }
        return change;
    }

    private static boolean isRepoCudEventsEnabled() {
        return ConstantValues.repoCudWorkerEventsEnabled.getBoolean()
                || ConstantValues.repoCudJfbusEventsEnabled.getBoolean();
    }
}
