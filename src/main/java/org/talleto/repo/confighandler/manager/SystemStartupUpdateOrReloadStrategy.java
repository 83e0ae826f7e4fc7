/*
 * Startup strategy: writes the context's repo configs through the bootstrap storage helper,
 * reloads repository configurations, then sends the written configs to HA nodes. Reload requests
 * in the context are ignored. Writes run under a system identity that is swapped in for the call
 * and restored afterwards. init does nothing.
 */
package org.talleto.repo.confighandler.manager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.confighandler.ConfigChangeEventContext;
import org.talleto.repo.service.RepoConfigBootstrapStorageHelper;
import org.talleto.security.SystemAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

class SystemStartupUpdateOrReloadStrategy implements UpdateOrReloadStrategy {

    private final RepoConfigBootstrapStorageHelper storageHelper;

    public SystemStartupUpdateOrReloadStrategy(RepoConfigBootstrapStorageHelper storageHelper) {
        this.storageHelper = storageHelper;
    }

    @Override
    public void updateOrReload(ConfigChangeEventContext context) {
        Map<String, RepoConfig> reposToUpdateMap = context.getReposToUpdate();

        // reposToUpdate is used without a null check, so the context must supply a map; an empty
        // map does nothing.
        if (reposToUpdateMap.isEmpty()) {
            return;
        }

        // A HashSet drops configs that compare equal even if they are mapped under different keys.
        Set<RepoConfig> repoConfigsToUpdate = new HashSet<>(reposToUpdateMap.values());

        updateRepos(repoConfigsToUpdate);

        // Reloading after the bulk write means the reload reads the configs just stored; HA
        // propagation comes last.
        storageHelper.reloadRepoConfigurations();

        propagateChangesToHaNodes(repoConfigsToUpdate);
    }

    @Override
    public void init() {
        // no init logic required for this strategy
    }

    private void propagateChangesToHaNodes(Set<RepoConfig> repoConfigsToUpdate) {
        RepoConfigPropagationModel propagationModel = new RepoConfigPropagationModel();
        // Every config is sent as a REPO_CREATE action, whether or not the repo already existed,
        // with its key, repo type, package type and modification value.
        propagationModel.setRepoConfigCreateOrUpdate(repoConfigsToUpdate.stream().map(re -> new RepoConfigReload(re.getKey(),
                re.getRepoType(),
                re.getPackageType(),
                RepoConfigChange.ConfigAction.REPO_CREATE,
                re.getModification())).collect(Collectors.toSet()));

        ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(HaAddon.class)
                .propagateRepoConfigsChanges(propagationModel);
    }

    private void updateRepos(Set<RepoConfig> repoConfigsToUpdate) {
        doAsSystem(() -> storageHelper.bulkUpdateRepositoryConfigs(repoConfigsToUpdate));
    }

    /**
     * Puts a SystemAuthenticationToken in the current security context for the duration of the
     * runnable. The finally block restores the earlier authentication, even if it was null or the
     * runnable threw, so the caller's thread does not keep the system identity.
     */
    private void doAsSystem(Runnable runnable) {
        Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
            runnable.run();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
        }
    }
}
