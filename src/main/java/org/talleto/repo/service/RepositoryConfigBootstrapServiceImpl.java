/*
 * Bootstraps repository configs from an import file in the home directory during init. When the
 * file exists, it checks for conflicting bootstrap sources, parses the JSON, deletes any existing
 * configs, inserts the parsed ones through the non-upgrade path, reloads them, and raises a flag.
 * When the server later reports RUNNING, the state listener clears that flag exactly once and
 * propagates all repo configs through the HA addon. Propagation runs under system authentication,
 * and the caller's security context is restored afterwards.
 */
package org.talleto.repo.service;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.model.AggregatedReposConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.spring.StateChangeListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.util.RepoConfigBootstrapUtils;
import org.jfrog.common.JsonUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = RepositoryConfigBootstrapService.class, initAfter = AccessService.class)
@Slf4j
public class RepositoryConfigBootstrapServiceImpl implements RepositoryConfigBootstrapService, StateChangeListener {

    /**
     * Connects init to the state listener; it is true only between a completed bootstrap and the
     * first RUNNING event after it.
     */
    private final AtomicBoolean shouldPropagate = new AtomicBoolean(false);

    @Override
    public void init() {
        if (ArtifactoryHome.get().getArtifactoryRepoConfigImportFile().exists()) {
            log.info("Checking if repositories should be bootstrapped...");
            RepoConfigBootstrapUtils.verifyConflictingRepoBootstrap();
            log.info("Found {} file, initiating repositories bootstrap...",
                    "artifactory.repository.config.import.json");
            String importRepoConfigJson = ArtifactoryHome.get().getImportRepoConfigJson();

            JsonUtils jsonUtils = JsonUtils.getInstance();
            AggregatedReposConfig aggregatedReposConfig =
                    jsonUtils.readValue(importRepoConfigJson, AggregatedReposConfig.class);

            // Duplicates by equals collapse, and the set itself cannot be altered downstream,
            // although the config objects still get timestamps set during insert.
            Set<RepoConfig> allRepoConfigs =
                    aggregatedReposConfig.getAll().stream()
                            .collect(Collectors.toUnmodifiableSet());
            RepoConfigBootstrapStorageHelper repoConfigBootstrapStorageHelper =
                    RepoConfigBootstrapStorageHelperFactory.create();

            // Wiping first makes the import replace existing configs rather than merge with them.
            deleteExistingRepoConfigs(repoConfigBootstrapStorageHelper);
            // The insert returns silently on a concurrent import, yet the lines below still reload
            // and set the propagation flag.
            repoConfigBootstrapStorageHelper.bulkInsertRepositoryConfigs(allRepoConfigs, false);
            repoConfigBootstrapStorageHelper.reloadRepoConfigurations();
            shouldPropagate.set(true);
            log.info("Repositories bootstrap completed.");
        }
    }

    private void deleteExistingRepoConfigs(RepoConfigBootstrapStorageHelper repoConfigBootstrapStorageHelper) {
        // Counting first skips the delete and the extra reload when storage is already empty.
        int repoConfigCount = repoConfigBootstrapStorageHelper.countAll();
        if (repoConfigCount == 0) {
            log.info("Repo configs do not exist. Skip cleanup step");
            return;
        }
        int deletedRepositories = repoConfigBootstrapStorageHelper.deleteAll();
        // Reloading after the delete brings loaded configs in line with the emptied storage before
        // the insert.
        repoConfigBootstrapStorageHelper.reloadRepoConfigurations();
        log.info("{} existing repo configs were cleaned up", deletedRepositories);
    }

    @Override
    public void onStateChange(ArtifactoryServerState state) {
        if (state == ArtifactoryServerState.RUNNING) {
            // compareAndSet lets only one caller win, so repeated or concurrent RUNNING events
            // propagate once per bootstrap.
            if (shouldPropagate.compareAndSet(true, false)) {
                propagateRepoConfigChanges();
            }
        }
    }

    private void propagateRepoConfigChanges() {
        RepoConfigPropagationModel propagationModel = new RepoConfigPropagationModel();
        // The model carries only the all flag, with no individual configs.
        propagationModel.setAll(true);

        // The current authentication is kept so the finally block restores it even if propagation
        // throws.
        Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
            AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
            HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
            haAddon.propagateRepoConfigsChanges(propagationModel);
        } finally {
            SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
        }
    }
}
