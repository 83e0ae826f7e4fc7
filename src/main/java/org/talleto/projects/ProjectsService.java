package org.talleto.projects;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import lombok.NonNull;

import org.talleto.api.repo.RepoActionType;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.security.SimpleUser;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.ReloadableBean;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.project.EnvironmentEntity;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.user.User;
import org.jfrog.access.token.JwtAccessToken;

/**
 * Project membership of repositories and other resources as held by the Access service, plus the
 * permission and quota checks that depend on it.
 */
public interface ProjectsService extends ReloadableBean, ContextCreationListener {

    /**
     * Project and environment names used in several places; DEFAULT_PROJECT, UNASSIGNED and the
     * environment constants below are matched case-insensitively by ProjectsUtils where it
     * compares them.
     */
    String PROJECT = "project";
    String PROJECT_KEY = "projectKey";
    /**
     * Default project name
     */
    String DEFAULT_PROJECT = "default";
    /**
     * Unassigned project name in project
     */
    String UNASSIGNED = "unassigned";
    String ENVIRONMENTS = "environments";
    /**
     * Default global DEV environment
     */
    String ENV_DEV = "DEV";
    /**
     * Default global PROD environment
     */
    String ENV_PROD = "PROD";
    /**
     * Default environment used for pushing build info from CLI
     */
    String DEFAULT_ENVIRONMENT = "DEV";
    /**
     * The two global environments
     */
    Set<String> GLOBAL_ENVIRONMENTS = Set.of(ENV_PROD, ENV_DEV);

    /**
     * Value to be used for indicating no limit
     */
    long UNLIMITED_STORAGE = -1L;

    /**
     * Add data from response to cache, note that resource entities are added or updated in the cache, but not removed.
     * To remove a cached entry, use removeProjectResource()
     */
    void syncProjectResources(ResourceType resourceType, Set<String> resourceKeys);


    /**
     * @deprecated This method is deprecated and should not be used for adding repositories to a project.
     */
    @Deprecated(since = "Artifactory v7.9")
    void addProjectRepository(String projectKey, String repoKey, Set<String> environments) throws AccessClientException;

    /**
     * Add/update a resource to Access service,
     * and update cache
     * the 'sync' method should not be used for performance reasons
     */
    void upsertProjectResource(String projectKey, ResourceType resourceType, ProjectResourceEntity projectResourceEntity, boolean allowWithNoProject)
            throws AccessClientException;

    /**
     * Remove a resource from Access service,
     * and update cache
     */
    void removeProjectResource(String projectKey, ResourceType resourceType, String resourceKey) throws AccessClientException;

    String getProjectForResource(String name, ResourceType resourceType) throws AccessClientException;

    /**
     * Get the project for each of the resources from Access
     * Either return only the non default (main) project to each resource,
     * or all the projects that each resource belongs to
     */
    Map<String, String> getProjectForResourceMap(Set<String> resourceKeys, ResourceType resourceType, boolean setOnlyAssignedProject)
            throws AccessClientException;

    /**
     * Create a predicate to filter virtual repos that are incorrect in the given project context.
     * If the user's project is not the given project and not the default project, we have to make
     * sure the user won't get a virtual repo with other repos not part of the current project.
     *
     * @param projectName Project name or null for the default project (no project)
     */
    Predicate<RepoConfig> createVirtualReposVisibilityFilter(@Nullable String projectName)
            throws AccessClientException;

    /**
     * Get a map of resources from Access, for a given project
     */
    Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(String projectKey, ResourceType resourceType, boolean includeDefault) throws AccessClientException;

    /**
     * @deprecated This method is deprecated and should not be used for adding repositories to a project.
     */
    @Deprecated(since = "Artifactory v7.9")
    void upsertProjectRepository(String projectKey, String repoKey, Set<String> environments) throws AccessClientException;

    void updateProjectRepository(String repoKey, Set<String> environments) throws AccessClientException;

    /**
     * Only the repo key is passed; the project it is removed from is not given by the caller.
     */
    void removeRepositoryFromCurrentProject(String repoKey) throws AccessClientException;

    /**
     * Annotated non-null, so callers iterate the result without a null check; no projects means an
     * empty list.
     */
    @NonNull
    List<String> getAllProjectsManagedByUser();

    List<EnvironmentEntity> getEnvironmentEntities(String repoKey);

    /**
     * Project keys only; use getAllProjectsEntities when the full entities are needed.
     */
    @NonNull
    List<String> getAllProjects();

    /**
     * Get all projects.
     *
     * @return - List of project entities.
     */
    @NonNull
    List<ProjectEntity> getAllProjectsEntities();

    /**
     * gets all the repositories in given project
     *
     * @param projectKey - the key associated with a project
     * @return !null set of repository keys
     */
    @NonNull
    Set<String> getProjectRepositoriesKeys(String projectKey, boolean includeVirtual);

    /**
     * gets the project key associated with a repo
     *
     * @param repoKey - the key associate with a repo
     * @return !null if a project is associated with the repo, else null (no assignment to project)
     */
    @NonNull
    String getProjectKeyOfRepository(String repoKey);

    /**
     * This service provides the project display name (markedName) by project key
     */
    @NonNull
    String getProjectDisplayName(String projectKey);

    /**
     * Returns a map of repos keys and related project keys
     */
    @NonNull
    Map<String, String> getRepoKeyToProjectMap(@NonNull Set<String> repoKeys, boolean includeVirtual);

    /**
     * Get project repository entity
     *
     * @param projectKey - the key associated with a project
     * @param repoKey    - the key associate with a repo
     * @return project repository entity
     */
    @Nullable
    ProjectResourceEntity getProjectRepositoryEntity(@NonNull String projectKey, @NonNull String repoKey);

    /**
     * Get project spec entity for specific project
     *
     * @param projectKey - the key associated with a project
     * @return project spec entity
     */
    @Nullable
    ProjectSlimEntity getProjectSpec(String projectKey);

    /**
     * get all the repositories under projects keyed by the project
     *
     * @return projects map
     */
    @NonNull
    Map<String, Map<String, ProjectResourceEntity>> getAllProjectsRepositoriesMap(boolean includeVirtual);

    /**
     * get all the repository entities under a given project
     *
     * @return repo keyed project resources
     */
    @NonNull
    Map<String, ProjectResourceEntity> getProjectRepositoriesMap(@NonNull String projectKey, boolean includeVirtual);

    /**
     * Validate that environments and project key are configured correctly when updating an existing repository.
     *
     * @param projectKey   - Request body could move the repository between projects, in this case we need to update Access
     * @param repoKey      - Repository key to find the repo config for validation
     * @param environments - Request body of environments to validate against project config
     */
    void validateRepoConfigIsMatchingToProjectSpec(String projectKey, String repoKey, Set<String> environments);

    /**
     * Calculate the storage quota (soft or hard) in bytes for given project
     *
     * @param projectKey - Project key
     * @return storage quota in bytes,
     * UNLIMITED_STORAGE (-1) in case storage quota is unlimited
     * or 0 if no quota is specified or project not found
     */
    long getProjectStorageQuotaBytes(String projectKey);

    /**
     * Check if user is a platform admin or has project-admin privilege to the give project.
     *
     * @param projectKey - Project key
     * @param user       - Simple user representation
     *                   Defines the user to check. null if use current context user.
     * @return True if the user is a platform admin or has project-admin privilege to the given project
     */
    boolean isProjectAdmin(@Nullable String projectKey, @NonNull SimpleUser user);

    /**
     * Check if user has a platform admin or project admin privilege.
     *
     * @param simpleUser - Simple user representation
     *                   Defines the user to check. null if use current context user.
     * @return True if the user has a platform admin or any of project admin privilege.
     */
    boolean isResourceManager(@NonNull SimpleUser simpleUser);

    /**
     * The default does nothing, so an implementation that does not override it never records a
     * quota error on statusHolder, whatever contentLength is.
     */
    default void assertProjectStorageQuota(String repoKey, MutableStatusHolder statusHolder, long contentLength) { }

    /**
     * Retrieves the soft storage quota value for a given repository in bytes.
     * If no quota is specified or if the project/repository is not found, returns 0.
     */
    long getProjectQuotaSizeByRepository(@NonNull String repoKey);

    /**
     * Retrieves the administrators (users and/or groups) of a given JFrog project.
     * This works for projects belonging to a specific JFrog Project (not the default one).
     *
     * @param projectEntity The JFrog Project entity.
     * @return A set of administrators (users and groups) associated with the project.
     */
    @NonNull
    Set<User> getProjectAdmins(@NonNull ProjectEntity projectEntity);

    /**
     * Checks whether a user (represented by a JWT access token) is an administrator of any project.
     *
     * @param token The JWT token representing the user.
     * @return True if the user is an administrator of any project.
     */
    boolean isAnyProjectAdmin(@NonNull JwtAccessToken token);

    /**
     * Checks whether a user (represented by a JWT access token) is an administrator of a specific project.
     *
     * @param token      The JWT token representing the user.
     * @param projectKey The project key to check permissions against.
     * @return True if the user is an administrator of the specified project.
     */
    boolean isProjectAdmin(@NonNull JwtAccessToken token, String projectKey);

    /**
     * Returns only a yes/no answer; callers that need the project itself use getProjectSpec, which
     * returns null for an unknown key.
     */
    boolean isProjectExists(String projectKey);

    /**
     * Variant with an explicit project. When a repo moves between projects,
     * ProjectRepoPermissionsHelper uses it with DELETE against the current project and CREATE
     * against the target one.
     */
    boolean canDoToProjectRepoResource(@Nonnull RepoActionType repoActionType, @Nonnull String repoKey, @Nullable String targetProjectKey,
                                       @Nonnull RepoDetailsType repoDetailsType);

    /**
     * No project is given here, unlike the overload above; ProjectRepoPermissionsHelper uses this
     * one for the UPDATE check on the repo's existing project.
     */
    boolean canDoToProjectRepoResource(@Nonnull RepoActionType repoActionType, @Nonnull String repoKey, @Nonnull RepoDetailsType repoDetailsType);

    boolean canXrayIndexProjectRepoResource(@Nonnull String repoKey);

    /**
     * Accepts null, while the repo checks above require a repo key.
     */
    boolean canManageProjectResources(@Nullable String projectKey);

    /**
     * Checks whether the current user has permission to read remote repositories or cache repositories
     * that are enabled for Xray indexing.
     *
     * @param repoKey The repository key to check.
     * @return True if the current user has read permissions for the repository; false otherwise.
     */
    boolean canReadFullRepoConfig(@Nonnull String repoKey, @Nonnull RepoDetailsType repoDetailsType);

    /**
     * Unlike the other isProjectAdmin overloads, neither a user nor a token is passed in.
     */
    boolean isProjectAdmin(String projectKey);

    Set<RepoDescriptor> getIneligibleRepos(String projectKey, String environment);
}
