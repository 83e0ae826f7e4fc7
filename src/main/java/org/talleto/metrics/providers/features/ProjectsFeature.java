/*
 * Builds a nested call-home group that describes every non-default project known to
 * ProjectsService. getFeature reports a project total that excludes the default project and adds a
 * child group for each remaining project through populateProjectFeature. Each project group holds
 * admin, user and group counts, a storage_quota subgroup and a resources subgroup keyed by
 * resource type. Each resource becomes a child carrying its environments and, when non-empty, the
 * projects it is shared with. Shared repositories are counted during the resource walk, so
 * project_shared_repos is set only after that loop ends.
 */
package org.talleto.metrics.providers.features;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.talleto.api.callhome.FeatureGroup;
import org.talleto.projects.ProjectsService;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectResourcesEntity;
import org.jfrog.access.rest.user.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectsFeature implements CallHomeFeature {
    private static final String REPO_RESOURCE_KEY = "repo";
    private static final String DEFAULT_PROJECT_KEY = "default";
    private static final String MAIN_FEATURE_NAME = "projects";
    private static final String TOTAL_PROJECTS_NO = "total_projects";
    private static final String PROJECT_KEY = "project_key";
    private static final String PROJECT_NAME = "project_name";
    private static final String ADMINS_CAN_CREATE_REPOS = "project_admins_can_create_repositories";
    private static final String PROJECT_ADMINS = "project_admins";
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private static final String STORAGE_QUOTA = "storage_quota";
    private static final String STORAGE_QUOTA_ENABLED = "storage_quota_enabled";
    private static final String STORAGE_QUOTA_LIMIT_BYTES = "storage_quota_limit_bytes";
    private static final String RESOURCES = "resources";
    private static final String ENVIRONMENTS = "environments";
    private static final String SHARED_WITH_PROJECTS = "shared_with_projects";
    private static final String PROJECT_SHARED_REPOS = "project_shared_repos";
    private final ProjectsService projectsService;

    @Autowired
    public ProjectsFeature(ProjectsService projectsService) {
        this.projectsService = projectsService;
    }

    @Override
    public FeatureGroup getFeature() {
        FeatureGroup feature = new FeatureGroup(MAIN_FEATURE_NAME);

        List<ProjectEntity> entities = projectsService.getAllProjectsEntities();
        // Assumes the default project is in any non-empty list: three entities give 2, one entity
        // gives 0, and an empty list gives 0 rather than -1.
        int totalProjects = entities.isEmpty() ? 0 : entities.size() - 1; // Subtract the default project
        feature.addFeatureAttribute(TOTAL_PROJECTS_NO, totalProjects);

        // Add a group for each project except the default one
        for (ProjectEntity project : entities) {
            // Skips by key rather than position, so the default project is left out wherever it
            // appears in the list.
            if (!DEFAULT_PROJECT_KEY.equals(project.getProjectKey())) {
                populateProjectFeature(feature, project);
            }
        }

        return feature;
    }

    private void populateProjectFeature(@NonNull FeatureGroup parentFeature, @NonNull ProjectEntity project) {
        // Create a Group for the project
        FeatureGroup projectFeature = new FeatureGroup(project.getName());
        parentFeature.addFeature(projectFeature);
        // The group itself is named by display name, so the key attribute is what identifies the
        // project.
        projectFeature.addFeatureAttribute(PROJECT_KEY, project.getProjectKey());
        projectFeature.addFeatureAttribute(PROJECT_NAME, project.getName());
        projectFeature.addFeatureAttribute(ADMINS_CAN_CREATE_REPOS, project.isProjectAdminCanManageResources());

        // Admins come from the service rather than from the entity, and only the size of the set
        // is reported.
        Set<User> admins = projectsService.getProjectAdmins(project);
        projectFeature.addFeatureAttribute(PROJECT_ADMINS, admins.size());
        // Only the number of user and group map keys is reported, never the names.
        projectFeature.addFeatureAttribute(USERS, project.getUsers().keySet().size());
        projectFeature.addFeatureAttribute(GROUPS, project.getGroups().keySet().size());

        // Create a Group for the Storage Quota
        FeatureGroup storageQuotaFeature = new FeatureGroup(STORAGE_QUOTA);
        projectFeature.addFeature(storageQuotaFeature);
        // A quota of 0 or less counts as disabled: 0 gives enabled false while the raw limit 0 is
        // still reported.
        storageQuotaFeature.addFeatureAttribute(STORAGE_QUOTA_ENABLED, project.getStorageQuotaBytes() > 0);
        storageQuotaFeature.addFeatureAttribute(STORAGE_QUOTA_LIMIT_BYTES, project.getStorageQuotaBytes());

        // Counts resources under the repo key that are shared with at least one other project.
        int sharedReposCounter = 0;

        // Create a Group for the Resources
        FeatureGroup resourcesFeature = new FeatureGroup(RESOURCES);
        projectFeature.addFeature(resourcesFeature);

        // Add a feature for each entry in resources
        Map<String, ProjectResourcesEntity> resourcesMap = project.getResources();
        for (Map.Entry<String, ProjectResourcesEntity> resourceEntry : resourcesMap.entrySet()) {
            // One child group per resource type key, such as repo, holding one group per named
            // resource.
            FeatureGroup resourceKeyFeature = new FeatureGroup(resourceEntry.getKey());
            resourcesFeature.addFeature(resourceKeyFeature);

            // Add the actual resources of each resource
            for (ProjectResourceEntity projResEntity : resourceEntry.getValue().getResources().values()) {
                FeatureGroup resourceFeature = new FeatureGroup(projResEntity.getResourceName());
                resourceKeyFeature.addFeature(resourceFeature);
                // Environments are recorded even when empty, while shared projects are recorded
                // only when present.
                resourceFeature.setFeatureAttribute(Collections.singletonMap(ENVIRONMENTS, projResEntity.getEnvironments()));
                if (!projResEntity.getSharedWithProjects().isEmpty()) {
                    resourceFeature.setFeatureAttribute(Collections.singletonMap(SHARED_WITH_PROJECTS, projResEntity.getSharedWithProjects()));
                }
                // Only repo-type resources count: a repo shared with two projects adds 1, and a
                // shared resource of any other type adds 0.
                if (REPO_RESOURCE_KEY.equals(resourceEntry.getKey()) && !projResEntity.getSharedWithProjects().isEmpty()){
                    sharedReposCounter++;
                }
            }
        }
        // Set after the walk so it covers every resource entry of this project.
        projectFeature.addFeatureAttribute(PROJECT_SHARED_REPOS, sharedReposCounter);
    }
}
