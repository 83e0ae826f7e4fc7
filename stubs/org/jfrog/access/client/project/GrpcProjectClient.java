// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfrog.access.common.ResourceType;
import org.jfrog.access.token.JwtAccessToken;

/**
 * Projects: their resources, environments, members and roles. Resources that belong to no project
 * belong to the "default" project.
 */
public interface GrpcProjectClient {

    /**
     * Tells the server the full set of existing resources of a kind, so it can drop the ones that
     * no longer exist.
     */
    void syncResources(ResourceType resourceType, Set<String> resources);

    void addProjectResource(String projectKey, ResourceType resourceType, String resourceName,
            Set<String> environments, boolean isNewResource);

    void upsertProjectResource(String projectKey, ResourceType resourceType, ProjectResourceEntity resource,
            boolean isNewResource);

    void removeProjectResource(String projectKey, ResourceType resourceType, String resourceName);

    /**
     * @return the key of the project owning the resource, "default" when none does
     */
    String getProjectForResource(String resourceName, ResourceType resourceType);

    /**
     * @return resource name to owning project key
     */
    Map<String, String> getProjectForResourceMap(Set<String> resourceNames, ResourceType resourceType,
            boolean refreshCache);

    /**
     * @return the resources assigned to or shared with the project, by resource name
     */
    Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(String projectKey, ResourceType resourceType,
            boolean ignoreCache);

    List<String> getProjectKeysByUsernameAndGroupNames(String username, List<String> groups);

    List<String> getGlobalEnvironments();

    List<String> getEnvironments(String projectKey);

    List<EnvironmentEntity> getEnvironmentsEntity(String resourceName, String resourceTypeKey);

    List<String> getAllProjectKeys();

    List<ProjectEntity> getAllProjects();

    String getProjectDisplayName(String projectKey);

    ProjectSlimEntity getProjectSlimEntity(String projectKey);

    List<String> getAllProjectsManagedByUser(String username, List<String> groups);

    boolean isAnyProjectAdminByRoleScope(JwtAccessToken token);

    boolean isProjectAdminByRoleScopeAndProjectKey(JwtAccessToken token, String projectKey);

    boolean canDoAction(String username, String projectKey, List<String> groups, RoleActions action);

    boolean isProjectAdmin(String username, String projectKey, List<String> groups);

    boolean canProjectAdminDoOnResource(String resourceName, ResourceType resourceType, List<RoleActions> actions,
            String username, List<String> groups);
}
