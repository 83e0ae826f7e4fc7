/*
 * Protects project build-info repos and cleans up project associations before repository config
 * changes are saved. onBeforeSave first finds deletions of local build-info repos. When the
 * project taken from the repo key still has repositories, it turns each such deletion into an
 * update that rebuilds the repo config, so the repo is kept. It then takes the local, federated,
 * remote and virtual changes still marked as deletions and removes each repo from its project
 * through ProjectsService, logging failures instead of rethrowing. The build-info step has to run
 * first, because it changes the action that the second pass filters on.
 */
package org.talleto.projects.interceptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.talleto.api.config.CentralConfigService;
import org.talleto.build.BuildInfoUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.projects.exception.AccessClientStateException;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.system.suppliers.BuildInfoRepo;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectRepoConfigurationInterceptor implements RepoConfigChangeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ProjectRepoConfigurationInterceptor.class);

    private static final String WARN_CANNOT_DELETE_ASSOCIATED_BUILD_INFO_REPO = "Cannot delete build info repo: {} of existing project: {}";

    private final ProjectsService projectsService;
    private final CentralConfigService centralConfigService;

    @Autowired
    public ProjectRepoConfigurationInterceptor(ProjectsService projectsService,
            CentralConfigService centralConfigService) {
        this.projectsService = projectsService;
        this.centralConfigService = centralConfigService;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // A repo type missing from the map becomes an empty list, so no changes of that type is
        // the same as an absent key. The change objects are edited in place; the lists are only
        // read.
        List<RepoConfigChange> localRepoChanges = mutableRepoConfigChanges.getOrDefault(RepoDetailsType.LOCAL, List.of());
        List<RepoConfigChange> federatedRepoChanges = mutableRepoConfigChanges.getOrDefault(RepoDetailsType.FEDERATED, List.of());
        List<RepoConfigChange> remoteRepoChanges = mutableRepoConfigChanges.getOrDefault(RepoDetailsType.REMOTE, List.of());
        List<RepoConfigChange> virtualRepoChanges = mutableRepoConfigChanges.getOrDefault(RepoDetailsType.VIRTUAL, List.of());

        List<RepoConfigChange> buildInfoDeletions = extractAllBuildInfoReposDeletions(localRepoChanges);
        if (!buildInfoDeletions.isEmpty()) {
            for (RepoConfigChange buildInfoDeletion : buildInfoDeletions) {
                String buildInfoRepoKey = buildInfoDeletion.getRepoKey();
                String projectKey = BuildInfoUtils.getAssociatedProjectKey(buildInfoRepoKey);
                // A project counts as existing only when it still has at least one repository key.
                // If it has none, the build-info deletion goes ahead.
                if (isProjectExists(projectKey)) {
                    log.warn(WARN_CANNOT_DELETE_ASSOCIATED_BUILD_INFO_REPO, buildInfoRepoKey, projectKey);
                    // The change is now REPO_UPDATE, so the deletion pass below skips it and the
                    // repo keeps its project association.
                    nullifyChangeToHaveNoEffect(buildInfoDeletion);
                }
            }
        }

        // Deletion
        Stream.of(localRepoChanges,
                        federatedRepoChanges,
                        remoteRepoChanges,
                        virtualRepoChanges)
                .flatMap(Collection::stream)
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_DELETE == repoConfigChange.getConfigAction())
                .forEach(repoConfigChange -> {
                    // Only changes still marked REPO_DELETE reach this point, including any
                    // build-info deletions whose project was not found.
                    removeDeletedRepositoriesFromProjects(repoConfigChange.getRepoKey(), repoConfigChange.getOldRepoConfig().getRepoType());
                });
    }

    /*
    Returns the build info deletion state to the state before the action
     */
    private void nullifyChangeToHaveNoEffect(RepoConfigChange buildInfoDeletion) {
        // A fresh build-info repo config is built from the mutable descriptor under the same key
        // and set as the new config. The save then writes this config in place of the delete.
        LocalRepoConfig newBuildInfoRepo = new BuildInfoRepo().buildRepoConfig(centralConfigService.getMutableDescriptor(), buildInfoDeletion.getRepoKey());
        buildInfoDeletion.setConfigAction(RepoConfigChange.ConfigAction.REPO_UPDATE);
        buildInfoDeletion.setNewRepoConfig(newBuildInfoRepo);
    }

    @NotNull
    private static List<RepoConfigChange> extractAllBuildInfoReposDeletions(List<RepoConfigChange> localRepoChanges) {
        return localRepoChanges.stream()
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_DELETE == repoConfigChange.getConfigAction())
                .filter(repoConfigChange -> repoConfigChange.getOldRepoConfig() != null)
                .filter(repo -> RepoType.BuildInfo == repo.getOldRepoConfig().getPackageType())
                .toList();
    }

    private void removeDeletedRepositoriesFromProjects(String repoKey, RepoDetailsType repoType) {
        // No exception leaves this method, so one failed removal stops neither the other removals
        // nor the save. Access state errors are logged as warnings. Any other failure is logged as
        // an error, with the stack trace only at debug level.
        try {
            log.debug("Repo '{}' from type '{}' was deleted, removing from Access", repoKey, repoType);
            projectsService.removeRepositoryFromCurrentProject(repoKey);
        } catch (AccessClientStateException e) {
            // Left for SyncResourcesWithAccessJob to handle
            log.warn("Failed to remove repo '{}' from a project association: {}. Will be handled by SyncResourcesWithAccessJob", repoKey, e.getMessage());
        } catch (Exception e) {
            log.error("Failed to remove repo '{}' from a project association: {}", repoKey, e.getMessage());
            log.debug("Failed to remove repo '{}' from a project association: {}", repoKey, e.getMessage(), e);
        }
    }

    private boolean isProjectExists(String projectKey) {
        // The second argument is passed as true. An empty result is what the caller reads as the
        // project not existing.
        Set<String> projectRepositoriesKeys = projectsService.getProjectRepositoriesKeys(projectKey, true);
        return !projectRepositoriesKeys.isEmpty();
    }
}
