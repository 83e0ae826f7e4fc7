/*
 * Upgrades repositories from descriptors in the central config to rows in the repo config store.
 * The public entry point skips the work when there are no descriptors. Otherwise it backs up the
 * config file and runs the rest inside a database transaction. Within that transaction the steps
 * are: persist the config, map the descriptors into a set of repo configs, delete the existing
 * repo configs and bulk insert the new ones under a system authentication. It then verifies the
 * stored count against the descriptor count, empties the descriptor maps, reloads the repo
 * configurations and propagates the reload through the HA addon.
 */
package org.talleto.repo.migration;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.repo.converter.RepositoriesConfigSubConverter;
import org.talleto.repo.service.RepoConfigBootstrapStorageHelper;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.spring.StorageContextHelper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Executes upgrade of repositories from RepoDescriptor to RepoConfig
 * The central config is first backed up and persisted, then converted to repo configs.
 * Existing repo configs are deleted (if any), the new ones are inserted and the
 * repositories of the CentralConfigDescriptor are purged.
 */

@Slf4j
public class RepoDescriptorsUpgradeProcessor {

    /**
     * Used only to write the config backup, which happens before the transaction starts.
     */
    private final ConfigsService configsService;
    private final Consumer<CentralConfigDescriptor> persistCentralConfigFunction;
    private final Set<RepositoriesConfigSubConverter> subConverters;
    /**
     * Serves as the store for the upgrade: it counts, deletes, bulk inserts and reloads the repo
     * configs.
     */
    private final RepoConfigBootstrapStorageHelper repoConfigUpgradeService;
    private final RepositoryConfigMapper repositoryConfigMapper;
    private final ArtifactoryContext artifactoryContext;

    public RepoDescriptorsUpgradeProcessor(Consumer<CentralConfigDescriptor> persistCentralConfigFunction,
                                           ConfigsService configsService,
                                           Set<RepositoriesConfigSubConverter> subConverters,
                                           RepoConfigBootstrapStorageHelper repoConfigUpgradeService,
                                           ArtifactoryContext artifactoryContext) {
        this.persistCentralConfigFunction = persistCentralConfigFunction;
        this.configsService = configsService;
        this.subConverters = subConverters;
        this.repoConfigUpgradeService = repoConfigUpgradeService;
        this.artifactoryContext = artifactoryContext;
        // The mapper is constructed locally instead of being injected.
        this.repositoryConfigMapper = new RepositoryConfigMapperImpl();
    }

    /**
     * Upgrade repositories if needed
     * @return true if upgrade was performed, otherwise false
     */
    public boolean doUpgradeIfNeeded(MutableCentralConfigDescriptor centralConfigDescriptor) {

        // This count only decides whether to run. The transactional body recounts from the same
        // descriptor.
        int repoDescriptorsCount = ConfigDescriptorRepoUtils.getRepoDescriptorTotalCount(centralConfigDescriptor);

        if (repoDescriptorsCount == 0) {
            log.info("Repository descriptors upgrade has been skipped");
            return false;
        }

        // First create backup of the central config
        log.info("Creating central config descriptor backup...");
        // The backup is keyed by the current time in milliseconds and is written outside the
        // transaction.
        configsService.backupConfig("artifactory.config.xml", System.currentTimeMillis());
        log.info("Central config descriptor backup has been created");

        // The transaction name is passed along with the body. Exceptions rethrown by the body
        // propagate through invokeInTransaction.
        return dbService().invokeInTransaction("RepoDescriptorsUpgradeProcessor.doUpgradeIfNeeded",
                () -> executeUpgradeUnderTransaction(centralConfigDescriptor));
    }

    private boolean executeUpgradeUnderTransaction(MutableCentralConfigDescriptor centralConfigDescriptor) {
        try {
            // Recounted inside the transaction, and used as the minimum number of rows the store
            // must hold after the insert.
            int repoDescriptorsCount = ConfigDescriptorRepoUtils.getRepoDescriptorTotalCount(centralConfigDescriptor);
            log.info("Repository descriptors upgrade has been started");

            // Persist the central config descriptor
            persistCentralConfigFunction.accept(centralConfigDescriptor);

            // Map repo descriptors of the central config descriptor to repo configs
            Set<RepoConfig> repoConfigs = new HashSet<>(ConfigDescriptorRepoUtils.mapRepoDescriptorsToRepoConfigs(centralConfigDescriptor, subConverters, repositoryConfigMapper));
            // Because the mapped list is collected into a HashSet, configs that are equal to each
            // other collapse into one entry. For example, 4 mapped configs with one duplicate
            // insert 3 rows, and verification against a descriptor count of 4 would then fail.
            if (repoConfigs.isEmpty()) {
                throw new IllegalStateException("There is no repository descriptors after mapping from repo descriptors to repo configs");
            }

            // The authentication is swapped only around the delete and insert steps, and the
            // finally block restores it whether they succeed or throw.
            Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
            try {
                SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
                // Step 3 - delete all repo configs
                deleteExistingRepoConfigs();
                // Step 4 - insert all repo configs
                repoConfigUpgradeService.bulkInsertRepositoryConfigs(repoConfigs, true);
            } finally {
                SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
            }

            // Runs after the bulk insert and before cleanup, so a shortfall throws while the
            // descriptors are still in the config.
            verifyMigratedRepoConfigCount(repoDescriptorsCount);

            // Cleared last so that the in-memory config loses its repositories only after the
            // store is verified.
            cleanupConfigDescriptorRepositories(centralConfigDescriptor);

            // Refresh all internal repository configs
            repoConfigUpgradeService.reloadRepoConfigurations();

            // Trigger HA Sync
            AddonsManager addonsManager = artifactoryContext.beanForType(AddonsManager.class);
            HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
            haAddon.propagateSystemConfigReload();

            log.info("Repository descriptors upgrade has finished successfully");
            return true;
        } catch (Throwable th) {
            // The error is logged and rethrown, so the transaction wrapper and the caller both see
            // the original Throwable.
            log.error("Exception occurs during repository descriptors upgrade. Reason: " + th.getMessage(), th);
            throw th;
        }
    }

    /**
     * Delete already existing repo configs if any
     */
    @VisibleForTesting
    void deleteExistingRepoConfigs() {
        // With an empty store there is nothing to delete, so both deleteAll and the reload are
        // skipped.
        int repoConfigCount = repoConfigUpgradeService.countAll();
        if (repoConfigCount == 0) {
            log.info("Repo configs do not exist. Skip cleanup step");
            return;
        }

        int deletedRepositories = repoConfigUpgradeService.deleteAll();
        // Reloads right after deleting so the in-memory repo configurations match the emptied
        // store before the bulk insert.
        repoConfigUpgradeService.reloadRepoConfigurations();
        log.info("{} existing repo configs were cleaned up", deletedRepositories);
    }

    /**
     * Counts every row in the store after the insert. A count of at least repoDescriptorsCount
     * passes, for example 6 rows against 6 descriptors.
     */
    @VisibleForTesting
    void verifyMigratedRepoConfigCount(int repoDescriptorsCount) {
        int migratedReposCount = repoConfigUpgradeService.countAll();
        log.info("Repositories count before migration: {}. Total repositories count after migration: {}", repoDescriptorsCount, migratedReposCount);
        // A count equal to or above the descriptor total passes, so only a shortfall fails.
        if (migratedReposCount < repoDescriptorsCount) {
            throw new IllegalStateException("Migrated repositories count is less than repositories count in the system");
        }
    }

    @VisibleForTesting
    void cleanupConfigDescriptorRepositories(MutableCentralConfigDescriptor centralConfigDescriptor) {
        ConfigDescriptorRepoUtils.cleanupConfigDescriptorRepositories(centralConfigDescriptor);
    }

    /**
     * Looks up the InternalDbService bean on each call instead of holding it in a field.
     */
    private InternalDbService dbService() {
        return StorageContextHelper.get().beanForType(InternalDbService.class);
    }

}
