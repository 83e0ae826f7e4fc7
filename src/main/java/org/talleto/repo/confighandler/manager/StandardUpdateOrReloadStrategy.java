/*
 * Standard strategy: upserts the changed repo configs in bulk, then reloads repos whose referenced
 * config changed and tells other change listeners. The update runs before the reload. init must
 * run first to collect the RepoConfigChangeListener beans; until then the listener list is empty
 * and only the repository service hears about reloads.
 */
package org.talleto.repo.confighandler.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.talleto.api.context.ContextHelper;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.confighandler.ConfigChangeEventContext;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.spring.RepoConfigChangeListener;

class StandardUpdateOrReloadStrategy implements UpdateOrReloadStrategy {

    private final InternalRepositoryService repositoryService;
    private Collection<RepoConfigChangeListener> repoConfigChangeListeners;

    StandardUpdateOrReloadStrategy(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        repoConfigChangeListeners = new ArrayList<>();
    }

    @Override
    public void updateOrReload(ConfigChangeEventContext context) {
        updateRepoConfigsIfNeeded(context);
        reloadRepoIfNeeded(context);
    }

    @Override
    public void init() {
        // Takes every RepoConfigChangeListener bean from the application context; the HashSet
        // keeps each instance once.
        repoConfigChangeListeners = new HashSet<>(ContextHelper.get().beansForType(RepoConfigChangeListener.class).values());
    }

    private void updateRepoConfigsIfNeeded(ConfigChangeEventContext configChangeEventContext) {
        Map<String, RepoConfig> reposToUpdate = configChangeEventContext.getReposToUpdate();
        // A null or empty update map skips the bulk upsert entirely.
        if (reposToUpdate != null && !reposToUpdate.isEmpty()) {
            repositoryService.bulkUpsertRepoConfigs(new ArrayList<>(reposToUpdate.values()), true);
        }
    }

    private void reloadRepoIfNeeded(ConfigChangeEventContext configChangeEventContext) {
        if (configChangeEventContext.getReposToReload().isEmpty()) {
            return;
        }

        // Turns each reload entry into a ReferencedConfigChange, with the map key first and its
        // value second.
        List<ReferencedConfigChange> referencedConfigChanges = configChangeEventContext.getReposToReload().entrySet()
                .stream().map(entry -> new ReferencedConfigChange(entry.getKey(), entry.getValue())).toList();

        repositoryService.reloadOnReferencedConfigChange(referencedConfigChanges);

        // The repository service was already told directly above, so any listener that is an
        // InternalRepositoryService is skipped to avoid a second reload.
        repoConfigChangeListeners.stream()
                .filter(listener -> !(listener instanceof InternalRepositoryService))
                .forEach(listener -> listener.reloadOnReferencedConfigChange(referencedConfigChanges));
    }
}
