// Stand-in for the sign-in server: its projects (members with roles, resources with environments).
package org.jfrog.access.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.model.ErrorsModel;
import org.jfrog.access.client.model.MessageModel;
import org.jfrog.access.client.project.EnvironmentEntity;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectMemberEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectResourcesEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.client.project.RoleActions;
import org.jfrog.access.client.project.StorageQuotaEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.token.JwtAccessToken;

/**
 * The projects of the server. A resource belongs to at most one project ("default" stands for
 * none) and may be shared with others. The role "Project Admin" may trigger security actions and,
 * where the project lets its admins manage resources, manage resources and remote repositories;
 * other roles grant no project action. A token names roles with the scope
 * "applied-permissions/roles:project:role1,role2".
 */
public class LocalProjects implements GrpcProjectClient {

    public static final String DEFAULT_PROJECT = "default";
    public static final String PROJECT_ADMIN = "Project Admin";
    private static final String ROLES_SCOPE = "applied-permissions/roles:";

    private final Map<String, ProjectEntity> projects = new ConcurrentHashMap<>();
    /**
     * The global environments are fixed at DEV and PROD in this stub, while the real server starts
     * with those two and lets administrators add more.
     */
    private final List<String> globalEnvironments = List.of("DEV", "PROD");

    /**
     * Creates the project or replaces its settings and members; its resources are kept.
     */
    public synchronized void createProject(ProjectEntity project) {
        ProjectEntity existing = projects.get(project.getProjectKey());
        Map<String, ProjectResourcesEntity> resources = new ConcurrentHashMap<>();
        (existing != null ? existing.getResources() : project.getResources()).forEach((type, entities) ->
                resources.put(type, new ProjectResourcesEntity(new ConcurrentHashMap<>(entities.getResources()))));
        projects.put(project.getProjectKey(), project.toBuilder().resources(resources).build());
    }

    private ProjectEntity project(String projectKey) {
        ProjectEntity project = projectKey == null ? null : projects.get(projectKey);
        if (project == null) {
            throw new AccessClientHttpException(404, "No project " + projectKey,
                    new ErrorsModel(List.of(new MessageModel("NOT_FOUND", "No project " + projectKey))));
        }
        return project;
    }

    private static Map<String, ProjectResourceEntity> resources(ProjectEntity project, ResourceType type) {
        return project.getResources().computeIfAbsent(type.getKey(),
                key -> new ProjectResourcesEntity(new ConcurrentHashMap<>())).getResources();
    }

    private Optional<ProjectEntity> owner(String resourceName, String typeKey) {
        return projects.values().stream()
                .filter(p -> p.getResources().getOrDefault(typeKey, new ProjectResourcesEntity()).getResources()
                        .containsKey(resourceName))
                .findFirst();
    }

    @Override
    public synchronized void syncResources(ResourceType resourceType, Set<String> resourceNames) {
        projects.values().forEach(p -> resources(p, resourceType).keySet().retainAll(resourceNames));
    }

    @Override
    public void addProjectResource(String projectKey, ResourceType resourceType, String resourceName,
            Set<String> environments, boolean isNewResource) {
        upsertProjectResource(projectKey, resourceType, ProjectResourceEntity.builder().resourceName(resourceName)
                .environments(environments == null ? Set.of() : environments).build(), isNewResource);
    }

    @Override
    public synchronized void upsertProjectResource(String projectKey, ResourceType resourceType,
            ProjectResourceEntity resource, boolean isNewResource) {
        ProjectEntity project = project(projectKey);
        owner(resource.getResourceName(), resourceType.getKey()).filter(other -> other != project)
                .ifPresent(other -> resources(other, resourceType).remove(resource.getResourceName()));
        resources(project, resourceType).put(resource.getResourceName(), resource);
    }

    @Override
    public synchronized void removeProjectResource(String projectKey, ResourceType resourceType, String resourceName) {
        if (DEFAULT_PROJECT.equals(projectKey)) {
            return; // in no project: nothing to remove
        }
        resources(project(projectKey), resourceType).remove(resourceName);
    }

    @Override
    public String getProjectForResource(String resourceName, ResourceType resourceType) {
        return owner(resourceName, resourceType.getKey()).map(ProjectEntity::getProjectKey).orElse(DEFAULT_PROJECT);
    }

    @Override
    public Map<String, String> getProjectForResourceMap(Set<String> resourceNames, ResourceType resourceType,
            boolean refreshCache) {
        Map<String, String> owners = new LinkedHashMap<>();
        resourceNames.forEach(name -> owners.put(name, getProjectForResource(name, resourceType)));
        return owners;
    }

    @Override
    public Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(String projectKey,
            ResourceType resourceType, boolean ignoreCache) {
        Map<String, ProjectResourceEntity> found = new LinkedHashMap<>();
        projects.values().forEach(p -> resources(p, resourceType).forEach((name, resource) -> {
            if (p.getProjectKey().equals(projectKey) || resource.getSharedWithProjects().contains(projectKey)) {
                found.put(name, resource);
            }
        }));
        return found;
    }

    @Override
    public List<String> getProjectKeysByUsernameAndGroupNames(String username, List<String> groups) {
        return projects.values().stream().filter(p -> !roles(p, username, groups).isEmpty())
                .map(ProjectEntity::getProjectKey).toList();
    }

    @Override
    public List<String> getGlobalEnvironments() {
        return globalEnvironments;
    }

    @Override
    public List<String> getEnvironments(String projectKey) {
        Set<String> environments = new LinkedHashSet<>(globalEnvironments);
        project(projectKey).getResources().values().forEach(r -> r.getResources().values()
                .forEach(resource -> environments.addAll(resource.getEnvironments())));
        return new ArrayList<>(environments);
    }

    @Override
    public List<EnvironmentEntity> getEnvironmentsEntity(String resourceName, String resourceTypeKey) {
        return owner(resourceName, resourceTypeKey)
                .map(p -> p.getResources().get(resourceTypeKey).getResources().get(resourceName).getEnvironments())
                .orElse(Set.of()).stream().map(EnvironmentEntity::new).toList();
    }

    @Override
    public List<String> getAllProjectKeys() {
        return List.copyOf(projects.keySet());
    }

    @Override
    public List<ProjectEntity> getAllProjects() {
        return List.copyOf(projects.values());
    }

    @Override
    public String getProjectDisplayName(String projectKey) {
        return project(projectKey).getName();
    }

    @Override
    public ProjectSlimEntity getProjectSlimEntity(String projectKey) {
        ProjectEntity project = projectKey == null ? null : projects.get(projectKey);
        return project == null ? null : new ProjectSlimEntity(project.getProjectKey(), project.getName(),
                new StorageQuotaEntity(project.getStorageQuotaBytes(), project.isSoftLimit()));
    }

    @Override
    public List<String> getAllProjectsManagedByUser(String username, List<String> groups) {
        return projects.values().stream().filter(p -> roles(p, username, groups).contains(PROJECT_ADMIN))
                .map(ProjectEntity::getProjectKey).toList();
    }

    @Override
    public boolean isAnyProjectAdminByRoleScope(JwtAccessToken token) {
        return token.getScope().stream().anyMatch(scope -> scopeRoles(scope, null).contains(PROJECT_ADMIN));
    }

    @Override
    public boolean isProjectAdminByRoleScopeAndProjectKey(JwtAccessToken token, String projectKey) {
        return token.getScope().stream().anyMatch(scope -> scopeRoles(scope, projectKey).contains(PROJECT_ADMIN));
    }

    /**
     * @param projectKey null for any project
     */
    private static Set<String> scopeRoles(String scope, String projectKey) {
        if (!scope.startsWith(ROLES_SCOPE)) {
            return Set.of();
        }
        String[] projectAndRoles = scope.substring(ROLES_SCOPE.length()).split(":", 2);
        if (projectAndRoles.length < 2 || (projectKey != null && !projectKey.equals(projectAndRoles[0]))) {
            return Set.of();
        }
        return Set.of(projectAndRoles[1].split(","));
    }

    @Override
    public boolean canDoAction(String username, String projectKey, List<String> groups, RoleActions action) {
        ProjectEntity project = projects.get(projectKey);
        return project != null && roles(project, username, groups).contains(PROJECT_ADMIN)
                && adminActions(project).contains(action);
    }

    @Override
    public boolean isProjectAdmin(String username, String projectKey, List<String> groups) {
        ProjectEntity project = projects.get(projectKey);
        return project != null && roles(project, username, groups).contains(PROJECT_ADMIN);
    }

    @Override
    public boolean canProjectAdminDoOnResource(String resourceName, ResourceType resourceType,
            List<RoleActions> actions, String username, List<String> groups) {
        return owner(resourceName, resourceType.getKey())
                .filter(p -> roles(p, username, groups).contains(PROJECT_ADMIN))
                .map(p -> adminActions(p).containsAll(actions)).orElse(false);
    }

    private static Set<RoleActions> adminActions(ProjectEntity project) {
        return project.isProjectAdminCanManageResources() ? EnumSet.allOf(RoleActions.class)
                : EnumSet.of(RoleActions.TRIGGER_SECURITY);
    }

    private static Set<String> roles(ProjectEntity project, String username, List<String> groups) {
        Set<String> roles = new LinkedHashSet<>();
        if (username != null) {
            project.getUsers().forEach((user, member) -> {
                if (user.equalsIgnoreCase(username)) {
                    roles.addAll(member.getRoles());
                }
            });
        }
        if (groups != null) {
            groups.stream().map(project.getGroups()::get).filter(Objects::nonNull)
                    .map(ProjectMemberEntity::getRoles).forEach(roles::addAll);
        }
        return roles;
    }
}
