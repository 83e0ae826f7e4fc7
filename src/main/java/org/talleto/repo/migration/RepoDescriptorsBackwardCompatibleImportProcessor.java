/*
 * Imports the repositories still held as descriptors in a central config into the repo config
 * store for backward compatibility. The single entry point counts the descriptors and does nothing
 * when there are none. Otherwise it persists the config, maps the descriptors to repo configs and
 * imports them under a system authentication. It then checks that the store holds at least as many
 * configs as there were descriptors, empties the descriptor maps, reloads the repo configs and
 * propagates the reload through the HA addon.
 */
package org.talleto.repo.migration;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.config.RepoConfigBackwardsCompatibleImportProcessor;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.repo.converter.RepositoriesConfigSubConverter;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Executes backward compatible import of repositories from given repo descriptors.
 * The given {@link CentralConfigDescriptor} is first persisted, then converted to {@link RepoConfig}s that are
 * imported with {@link RepoConfigBackwardsCompatibleImportProcessor}, and finally its repositories are purged.
 */

@Slf4j
public class RepoDescriptorsBackwardCompatibleImportProcessor {

    /**
     * Called with the full descriptor before any mapping, so the config is saved while it still
     * contains its repositories.
     */
    private final Consumer<CentralConfigDescriptor> persistCentralConfigFunction;
    private final Set<RepositoriesConfigSubConverter> subConverters;
    private final RepoConfigBackwardsCompatibleImportProcessor repoConfigBackwardsCompatibleProcessor;
    private final RepositoryConfigMapper repositoryConfigMapper;
    private final ArtifactoryContext artifactoryContext;

    public RepoDescriptorsBackwardCompatibleImportProcessor(Consumer<CentralConfigDescriptor> persistCentralConfigFunction,
                                                            Set<RepositoriesConfigSubConverter> subConverters,
                                                            RepoConfigBackwardsCompatibleImportProcessor repoConfigBackwardsCompatibleProcessor,
                                                            ArtifactoryContext artifactoryContext) {
        this.persistCentralConfigFunction = persistCentralConfigFunction;
        this.subConverters = subConverters;
        this.repoConfigBackwardsCompatibleProcessor = repoConfigBackwardsCompatibleProcessor;
        this.artifactoryContext = artifactoryContext;
        // The mapper is created here rather than passed in, so each processor instance uses its
        // own RepositoryConfigMapperImpl.
        this.repositoryConfigMapper = new RepositoryConfigMapperImpl();
    }

    /**
     * Import repositories if needed
     * @return true if backward compatibility import was performed, otherwise false
     */
    public boolean doImportIfNeeded(MutableCentralConfigDescriptor centralConfigDescriptor) {
        try {

            // This count is taken before any change and is reused later as the lower bound for the
            // verification step.
            int repoDescriptorsCount = ConfigDescriptorRepoUtils.getRepoDescriptorTotalCount(centralConfigDescriptor);

            // With nothing to import, the config is neither persisted nor modified.
            if (repoDescriptorsCount == 0) {
                log.info("Repository descriptors backward compatible import has been skipped");
                return false;
            }

            log.info("Repository descriptors backward compatible import has been started");

            persistCentralConfigFunction.accept(centralConfigDescriptor);

            List<RepoConfig> repoConfigs = ConfigDescriptorRepoUtils.mapRepoDescriptorsToRepoConfigs(
                    centralConfigDescriptor, subConverters, repositoryConfigMapper);
            // A non-zero descriptor count that maps to no configs is treated as a failure before
            // anything is imported.
            if (repoConfigs.isEmpty()) {
                throw new IllegalStateException("There is no repository descriptors after mapping from repo descriptors to repo configs");
            }

            // The caller's authentication is saved here so that the finally block can restore it
            // even when the import throws.
            Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
            try {
                SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
                // Runs with the system token set just above, so the import does not depend on the
                // caller's credentials.
                repoConfigBackwardsCompatibleProcessor.importRepoConfigs(repoConfigs, true, false);
            } finally {
                SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
            }

            // Runs before cleanup, so when the count check fails the descriptor maps keep their
            // repositories.
            verifyMigratedRepoConfigCount(repoDescriptorsCount);

            // Emptying the maps only after a successful verification keeps the descriptors as the
            // source until the store is proven complete.
            cleanupConfigDescriptorRepositories(centralConfigDescriptor);

            // Refresh all internal repository configs
            repoConfigBackwardsCompatibleProcessor.reloadRepoConfigs();

            // Trigger HA Sync
            AddonsManager addonsManager = artifactoryContext.beanForType(AddonsManager.class);
            HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
            haAddon.propagateSystemConfigReload();

            log.info("Repository descriptors backward compatible import has finished successfully");
            return true;
        } catch (Throwable th) {
            // The error is logged and rethrown unchanged. Java's precise rethrow lets a caught
            // Throwable be thrown here without a throws clause, because the try block throws no
            // checked exceptions.
            log.error("Exception occurs during repository descriptors backward compatible import. Reason: " + th.getMessage(), th);
            throw th;
        }
    }

    /**
     * Compares the total stored in the repo config store, not just the configs imported by this
     * run. For example, with 5 descriptors, a store count of 4 throws, while 5 or 7 passes.
     */
    @VisibleForTesting
    void verifyMigratedRepoConfigCount(int repoDescriptorsCount) {
        int migratedReposCount = repoConfigBackwardsCompatibleProcessor.countAll();
        log.info("Repositories count before migration: {}. Total repositories count after migration: {}", repoDescriptorsCount, migratedReposCount);
        if (migratedReposCount < repoDescriptorsCount) {
            throw new IllegalStateException("Migrated repositories count is less than repositories count in the system");
        }
    }

    /**
     * Delegates to the shared helper and is kept as an instance method so it can be called
     * separately from the import flow.
     */
    @VisibleForTesting
    void cleanupConfigDescriptorRepositories(MutableCentralConfigDescriptor centralConfigDescriptor) {
        ConfigDescriptorRepoUtils.cleanupConfigDescriptorRepositories(centralConfigDescriptor);
    }

}
