/*
 * Before repository configuration is saved, removes each deleted repository from its project
 * association, but only while the removal-flow V2 toggle is off. The map overload wraps its
 * argument and delegates, so both entry points share one path. Each repository is removed in its
 * own try block, so a failure is logged and does not stop the other removals or the save.
 */
package org.talleto.repo.interceptor.config.projects;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_DELETE;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.projects.ProjectsService;
import org.talleto.projects.exception.AccessClientStateException;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RemoveRepoFromProjectConfigurationInterceptor implements RepoConfigChangeInterceptor {

    private final ProjectsService projectsService;

    @Autowired
    public RemoveRepoFromProjectConfigurationInterceptor(ProjectsService projectsService) {
        this.projectsService = projectsService;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // Wrapping the raw map lets the filtering by action go through RepoConfigChanges.
        onBeforeSave(new RepoConfigChanges(mutableRepoConfigChanges));
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // The toggle is read on every call rather than cached.
        if (isRemoveRepoFlowV1()) {
            removeDeletedRepositoriesFromProjects(repoConfigChanges);
        }
    }

    /**
     * If the V2 feature-toggle is off, we attempt to remove the project-repository mapping in our side.
     */
    private boolean isRemoveRepoFlowV1() {
        return !ConstantValues.removeRepositoryFlowV2Enabled.getBoolean();
    }

    private void removeDeletedRepositoriesFromProjects(RepoConfigChanges repoConfigChanges) {
        // Only REPO_DELETE changes are acted on; additions and updates pass through untouched.
        repoConfigChanges.filterBy(REPO_DELETE)
                .forEach(repoConfigChange -> removeRepositoryFromProjects(
                        repoConfigChange.getRepoKey(), repoConfigChange.getRepoType()));
    }

    private void removeRepositoryFromProjects(String repoKey, RepoDetailsType repoType) {
        try {
            log.debug("Repo '{}' from type '{}' was deleted, removing from Access", repoKey, repoType);
            projectsService.removeRepositoryFromCurrentProject(repoKey);
        } catch (AccessClientStateException e) {
            // The project state error is only a warning, since the log message says
            // SyncResourcesWithAccessJob handles it later.
            log.warn("Failed to remove repo '{}' from a project association: {}. Will be handled by SyncResourcesWithAccessJob", repoKey, e.getMessage());
        } catch (Exception e) {
            log.error("Failed to remove repo '{}' from a project association: {}", repoKey, e.getMessage());
            // SLF4J treats the trailing exception as the throwable, so the stack trace is written
            // only at debug level.
            log.debug("Failed to remove repo '{}' from a project association: {}", repoKey, e.getMessage(), e);
        }
    }
}
