package org.talleto.projects.repo;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.talleto.api.repo.RepoActionType;
import org.talleto.api.security.SecurityService;
import org.talleto.exception.http.BadRequestException;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.rest.exception.AuthorizationRestException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decides whether a project admin may update a repo, including moving it to another project.
 */
@Slf4j
@Component
public class ProjectRepoPermissionsHelper {

    private static final String PROJ_ADMIN_VALIDATION_MESSAGE = "Only platform/project admins are allowed to update repositories";
    private final SecurityService securityService;
    private final ProjectsService projectsService;

    @Autowired
    public ProjectRepoPermissionsHelper(SecurityService securityService, ProjectsService projectsService) {
        this.securityService = securityService;
        this.projectsService = projectsService;
    }

    /**
     * Checks if the project admin is not authorized to make updates to a repository.
     *
     * @param existingRepoConfig The existing repository configuration.
     * @param inputProjectKey    The input project key.
     * @return true if the project admin is not authorized to update the repo; otherwise false.
     */
    public boolean projAdminNotAuthorizedToUpdateRepo(@Nonnull RepoConfig existingRepoConfig,
                                                      @Nullable String inputProjectKey) {
        // First check if the project admin is authorized to manage the existing repository in the current project.
        if (!projectsService.canDoToProjectRepoResource(RepoActionType.UPDATE, existingRepoConfig.getKey(),
                existingRepoConfig.getRepoType())) {
            // The UPDATE check on the repo's current project comes first. Without it, nothing else
            // in the request is looked at.
            log.debug("User lacks permission to manage repo '{}' in current project",
                    existingRepoConfig.getKey());
            return true; // The project admin is not authorized to update the repository in the existing project
        }

        // If there's no project key or it is the same as the existing project key,
        // then the project admin is allowed to update the repository.
        if (StringUtils.isBlank(inputProjectKey)) {
            // A blank input key means the request does not move the repo.
            return false;
        }
        String currentProjectKey = projectsService.getProjectKeyOfRepository(existingRepoConfig.getKey());
        // The comparison ignores case, so "Proj" and "proj" count as the same project and no move
        // checks run.
        if (Strings.CI.equals(inputProjectKey, currentProjectKey)) {
            return false; // Repository is staying in the same project
        }

        // Repository is being moved to a different project.
        // Ensure project admin is authorized to DELETE repo from current project to target project.
        if (!projectsService.canDoToProjectRepoResource(RepoActionType.DELETE, existingRepoConfig.getKey(), currentProjectKey,
                existingRepoConfig.getRepoType())) {
            // A move needs DELETE on the source project and CREATE on the target. DELETE is
            // checked before the target's existence, so a user lacking it gets true rather than
            // the BadRequestException.
            log.debug("User lacks permission to delete repo '{}' from project '{}'",
                    existingRepoConfig.getKey(), currentProjectKey);
            return true;
        }

        // Check if target project exists
        if (projectsService.getProjectSpec(inputProjectKey) == null) {
            String errorMessage = "Target project '%s' does not exist. Cannot update repo '%s'"
                    .formatted(inputProjectKey, existingRepoConfig.getKey());
            log.warn(errorMessage);
            // A missing target project is a request error, not a permission denial, so it is
            // thrown instead of returned as true.
            throw new BadRequestException(errorMessage);
        }

        // Also ensure project admin is authorized to CREATE repo in target project.
        boolean lacksTargetProjPermission = !projectsService.canDoToProjectRepoResource(
                RepoActionType.CREATE, existingRepoConfig.getKey(), inputProjectKey, existingRepoConfig.getRepoType());
        if (lacksTargetProjPermission) {
            log.debug("User lacks permission to move repo '{}' to project '{}'",
                    existingRepoConfig.getKey(), inputProjectKey);
        }
        // true means deny, matching the method name.
        return lacksTargetProjPermission;
    }

    public void validateAnyProjectAdmin() {
        // This only asks whether the current user administers any project at all, not a specific
        // one.
        if (!securityService.isAnyProjectAdmin()) {
            log.warn(PROJ_ADMIN_VALIDATION_MESSAGE);
            throw new AuthorizationRestException(PROJ_ADMIN_VALIDATION_MESSAGE);
        }
    }
}
