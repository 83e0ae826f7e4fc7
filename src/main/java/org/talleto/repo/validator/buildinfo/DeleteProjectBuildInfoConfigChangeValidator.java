/*
 * Rejects a batch of repository configuration changes that deletes a local build-info repository
 * tied to a project which still has repositories. For each such delete, BuildInfoUtils derives the
 * project key from the repo key, and ProjectsService lists that project's repository keys. The
 * first matching delete aborts the whole batch with a ConfigurationException.
 */
package org.talleto.repo.validator.buildinfo;

import com.jfrog.build.acl.util.BuildInfoUtils;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.SecurityService;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class DeleteProjectBuildInfoConfigChangeValidator implements RepoConfigChangeValidator {
    /**
     * Formatted with the build-info repo key first and the project key second.
     */
    private static final String CANNOT_DELETE_PROJECT_BUILD_INFO_REPO =
            "Cannot delete build info repo: '%s' of existing project: '%s'";

    private final ProjectsService projectsService;
    @SuppressWarnings("unused")
    private final SecurityService securityService;

    @Override
    public void validate(RepoConfigChanges repoConfigChanges) {
        // Only deletes of local BuildInfo repos are checked, so creates, updates and other repo
        // types pass this validator untouched.
        List<RepoConfigChange> buildInfoRepoDeleteChanges =
                repoConfigChanges.filterBy(ConfigAction.REPO_DELETE, RepoDetailsType.LOCAL, RepoType.BuildInfo);
        if (!buildInfoRepoDeleteChanges.isEmpty()) {
            for (RepoConfigChange buildinfoDeleteChange : buildInfoRepoDeleteChanges) {
                String buildInfoRepoKey = buildinfoDeleteChange.getRepoKey();
                String projectKey = BuildInfoUtils.getAssociatedProjectKey(buildInfoRepoKey);
                // A blank project key means the repo is not tied to a project, so the delete is
                // allowed, and the short-circuit skips the service lookup.
                if (StringUtils.isNotBlank(projectKey) && projectContainsAnyRepositories(projectKey)) {
                    String warnMsg = CANNOT_DELETE_PROJECT_BUILD_INFO_REPO.formatted(buildInfoRepoKey, projectKey);
                    throw new ConfigurationException(warnMsg);
                }
            }
        }
    }

    /**
     * Any non-empty key set from the service, fetched with the flag set to true, counts as the
     * project still owning repositories.
     */
    private boolean projectContainsAnyRepositories(String projectKey) {
        Set<String> projectRepositoriesKeys = projectsService.getProjectRepositoriesKeys(projectKey, true);
        return !projectRepositoriesKeys.isEmpty();
    }
}
