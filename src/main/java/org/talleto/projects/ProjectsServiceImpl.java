/*
 * Manages how repositories and other resources are assigned to projects, and answers
 * project-scoped permission questions, by calling a gRPC project client taken from AccessService.
 * The client is built lazily and cleared whenever AccessService reports a new client. Spring
 * injects the collaborators through setters. Once the context is ready, the bean subscribes for
 * client changes and schedules the storage-quota notification job and the resource-sync job.
 * Assigning a repository normalises the project key, fills in default environments, checks the
 * repository key against the project and checks the environments, all before anything is sent.
 * Permission checks pass through one gate that accepts platform admins and rejects unauthenticated
 * callers, then run either a principal-based granular check or a legacy role-action check, chosen
 * by a configuration flag.
 */
package org.talleto.projects;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.RepoActionType;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.permissions.PermissionsCacheType;
import org.talleto.projects.exception.AccessClientStateException;
import org.talleto.projects.job.SyncRepositoriesWithAccessJob;
import org.talleto.repo.RepoDetailsType;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.access.AccessClientUpdateListener;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.CacheUnAvailableException;
import org.talleto.storage.StorageService;
import org.talleto.util.RepoPathUtils;
import org.talleto.util.bundles.BundleConfigurationUtil;
import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.client.auth.AccessPrincipalImpl;
import org.jfrog.access.client.group.GroupsClient;
import org.jfrog.access.client.project.EnvironmentEntity;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.client.project.RoleActions;
import org.jfrog.access.client.project.StorageQuotaEntity;
import org.jfrog.access.client.user.UsersClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.common.v2.Action;
import org.jfrog.access.rest.user.User;
import org.jfrog.access.token.JwtAccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Registered as the primary ProjectsService bean and also as a listener for Access client changes.
 * The Reloadable initAfter list names AccessService and TaskService, the two services that
 * onContextCreated calls into.
 */
@Slf4j
@Service
@Primary
@Reloadable(beanClass = ProjectsService.class, initAfter = {AccessService.class, TaskService.class})
public class ProjectsServiceImpl implements ProjectsService, AccessClientUpdateListener {

    // Stops this instance from scheduling the quota notification job twice. It is set to true only
    // after startTask returns, and nothing in this class resets it. If startTask throws, the flag
    // stays false, so a later call tries again.
    private final AtomicBoolean isProjectStorageQuotaNotificationJobRunning = new AtomicBoolean(false);
    // Monitor for both creating and clearing grpcProjectClient. It keeps a reset from
    // onClientUpdate from interleaving with a creation that is still in progress in
    // getGrpcProjectClient.
    private final Object clientLock = new Object();
    private AccessService accessService;
    // Cached project client. Null means it has not been built yet or was cleared by
    // onClientUpdate. Because the field is volatile, getGrpcProjectClient can read it on the fast
    // path without taking clientLock.
    private volatile GrpcProjectClient grpcProjectClient;
    private StorageService storageService;
    private TaskService taskService;
    private RepositoryService repositoryService;
    private SecurityService securityService;
    private AuthorizationService authorizationService;

    // Collaborators arrive through setters rather than a constructor. None of these fields is
    // final, and no method here checks them for null before use.
    @Autowired
    public void setAccessService(AccessService accessService) {
        this.accessService = accessService;
    }

    @Autowired
    public void setStorageService(StorageService storageService) {
        this.storageService = storageService;
    }

    @Autowired
    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    @Autowired
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    // Subscribes before scheduling anything, so every client replacement that AccessService
    // reports from this point on clears the cached gRPC client. It then starts the quota
    // notification job, unless this instance already started it, and the sync job, if that job is
    // enabled in configuration.
    @Override
    public void onContextCreated() {
        accessService.subscribeForClientChanges(this);
        startStorageQuotaNotificationJobIfNeeded();
        startSyncResourcesWithAccessJob();
    }

    // Clears the cached client under the lock. The next getGrpcProjectClient call then asks
    // AccessService for its current AccessClient and builds a new project client from it, instead
    // of reusing one built from the replaced client.
    @Override
    public void onClientUpdate() {
        synchronized (clientLock) {
            this.grpcProjectClient = null;
        }
    }

    // Lazy creation with double-checked locking. A volatile read returns the cached client without
    // locking. Otherwise the lock is taken and the field is checked again, so only one thread
    // builds the client. Throws AccessClientStateException while AccessService has no
    // AccessClient, and leaves the field null so the next call retries. Every GrpcProjectClient
    // call in this class goes through this method.
    @VisibleForTesting
    GrpcProjectClient getGrpcProjectClient() {
        // A local copy makes the null check and the return use the same value, even if
        // onClientUpdate clears the field between the two.
        GrpcProjectClient client = grpcProjectClient;
        if (client != null) {
            return client;
        }
        synchronized (clientLock) {
            // Checked again under the lock, because another thread may have built the client while
            // this one waited for the lock.
            if (grpcProjectClient == null) {
                log.debug("Initiating new cachedGrpcProject client");
                AccessClient accessClient = accessService.getAccessClient();
                if (accessClient == null) {
                    throw new AccessClientStateException(
                            "Failed to acquire Access project gRPC client. Access might not be initiated");
                }
                grpcProjectClient = accessClient.cachedGrpcProject();
            }
            // Read and returned while the lock is still held, so a concurrent reset cannot slip in
            // between the assignment and the return.
            return grpcProjectClient;
        }


    }

    // Returns false for the default project without asking Access. Otherwise it asks through the
    // private overload, which sends the user name and group names. An AccessClientException is
    // logged and treated as not admin. Other exception types are not caught here and reach the
    // caller.
    @Override
    public boolean isProjectAdmin(@Nullable String projectKey, @NonNull SimpleUser user) {
        if (ProjectsUtils.isDefaultProject(projectKey)) {
            return false;
        }
        log.debug("Checking if user '{}' with groups {} isProjectAdmin for projectKey '{}'",
                user.getUsername(), getUserGroupsNames(user), projectKey);
        try {
            return isProjectAdmin(user, projectKey);
        } catch (AccessClientException e) {
            log.warn("Failed to check if user {} is projectKey admin of projectKey {}: {}", user.getUsername(),
                    projectKey, e.getMessage(), e);
            return false;
        }
    }

    // Treats a resource manager as a project admin of the literal "default" project. It calls the
    // private overload directly, so unlike the public isProjectAdmin it does not short-circuit on
    // the default project and does not catch AccessClientException.
    @Override
    public boolean isResourceManager(@NonNull SimpleUser user) {
        log.debug("Checking if user '{}' with groups {} isProjectAdmin for projectKey '{}'",
                user.getUsername(), getUserGroupsNames(user), "default");
        return isProjectAdmin(user, "default");
    }

    // Sends the whole set of resource names of one type to Access in a single call. An
    // AccessClientException is logged at error level and swallowed, so the caller returns normally
    // whether or not the sync succeeded.
    @Override
    public void syncProjectResources(ResourceType resourceType, Set<String> resources) {
        log.debug("Sync resources of type: {} and values: {} with Access", resourceType,
                Arrays.toString(resources.toArray()));
        try {
            getGrpcProjectClient().syncResources(resourceType, resources);
        } catch (AccessClientException e) {
            log.error("Failed to sync resources of type: {} and values: {} with Access. Exception: {}",
                    resourceType, resources, e.getMessage(), e);
        }
    }

    // Assigns a repository to a project for the first time; passing isNewResource=true marks this
    // as an add rather than an update. A null or default project key becomes "default" inside
    // addRepositoryProjectResource, and validation failures surface as IllegalArgumentException
    // before any call to Access.
    @Override
    public void addProjectRepository(@NonNull String repoKey,
                                     @Nullable String projectKey,
                                     @Nullable Set<String> environments) throws AccessClientException, IllegalArgumentException {
        log.debug("Adding repository '{}' in project '{}' with environments '{}'", repoKey, projectKey, environments);
        addRepositoryProjectResource(repoKey, projectKey, environments, true);
        log.debug("Added repository '{}' in project '{}' with environments '{}'", repoKey, projectKey, environments);
    }

    // Passes the call straight to the client. Unlike the repository-specific methods, it does not
    // normalise the project key, fill in environments or run validation, so the caller must supply
    // a complete entity and a concrete project key.
    @Override
    public void upsertProjectResource(@NonNull String projectKey, @NonNull ResourceType resourceType,
                                      @NonNull ProjectResourceEntity projectResourceEntity, boolean isNewResource)
            throws AccessClientException, IllegalArgumentException {
        getGrpcProjectClient().upsertProjectResource(projectKey, resourceType, projectResourceEntity, isNewResource);
    }

    // Exceptions are not caught here. They reach the caller, including the predicate returned by
    // createVirtualReposVisibilityFilter. The private getResourceProjectFromAccess, by contrast,
    // falls back to "default".
    @Override
    public String getProjectForResource(String resourceName, ResourceType resourceType) {
        return getGrpcProjectClient().getProjectForResource(resourceName, resourceType);
    }

    // refreshCache is handed to the client unchanged. No keys are rewritten here, unlike
    // getRepoKeyToProjectMap, which strips the cache suffix before looking up.
    @Override
    public Map<String, String> getProjectForResourceMap(Set<String> resourceNames, ResourceType resourceType,
                                                        boolean refreshCache) {
        return getGrpcProjectClient().getProjectForResourceMap(resourceNames, resourceType, refreshCache);
    }

    // Returns an accept-all predicate unless all of these hold: the UI flag for hiding
    // project-scoped virtual repos is on, the view is the default project, and the caller is
    // authenticated but not an admin. In that remaining case, the project keys that Access returns
    // for the user's name and groups are fetched once, when the filter is built. Each virtual repo
    // that the filter tests triggers its own owner lookup.
    @Override
    public Predicate<RepoConfig> createVirtualReposVisibilityFilter(@Nullable String projectKey) {
        if (!(ConstantValues.uiHideProjectScopedVirtualRepos.getBoolean())) {
            return repoConfig -> true;
        }
        boolean isDefaultProjectKey = ProjectsUtils.isDefaultProject(projectKey);
        if (!isDefaultProjectKey) {
            return repoConfig -> true;
        }
        // A missing authentication also gets the accept-all predicate, the same as an admin. This
        // check must come before getSimpleUser, which dereferences the authentication.
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (securityService.isAdmin() || authentication == null) {
            return repoConfig -> true;
        }
        SimpleUser user = getSimpleUser(authentication);
        List<String> groups = getUserGroupsNames(user);
        // getUserGroupsNames returns null for a user with no groups, so an empty list is
        // substituted before the client call.
        Set<String> userProjectKeys = new HashSet<>(
                getGrpcProjectClient().getProjectKeysByUsernameAndGroupNames(user.getUsername(),
                        groups != null ? groups : Collections.emptyList()));
        // Non-virtual configs always pass. A virtual repo passes when its owning project is the
        // default one or one of the user's projects. Example: user projects {alpha}; a virtual
        // repo owned by beta is hidden, while ones owned by alpha or by default are shown. An
        // owner lookup failure is thrown out of the predicate.
        return repoConfig -> {
            if (!(repoConfig instanceof VirtualRepoConfig)) {
                return true;
            }
            String owningProject = getProjectForResource(repoConfig.getKey(), ResourceType.REPO);
            return ProjectsUtils.isDefaultProject(owningProject) || userProjectKeys.contains(owningProject);
        };
    }

    // Direct removal with the caller-supplied project key and no exception handling.
    // removeRepositoryFromCurrentProject instead looks up the owning project itself and logs
    // failures before rethrowing.
    @Override
    public void removeProjectResource(String projectKey, ResourceType resourceType, String resourceName) {
        getGrpcProjectClient().removeProjectResource(projectKey, resourceType, resourceName);
    }

    @Override
    public Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(@NonNull String projectKey,
                                                                            @NonNull ResourceType resourceType,
                                                                            boolean ignoreCache)
            throws AccessClientException, IllegalArgumentException {
        return getGrpcProjectClient().getProjectResourceEntitiesMap(projectKey, resourceType, ignoreCache);
    }

    // Same validation and client call as addProjectRepository, but with isNewResource=false, for a
    // repository whose project assignment already exists.
    @Override
    public void upsertProjectRepository(@NonNull String repoKey,
                                        @Nullable String projectKey,
                                        @Nullable Set<String> environments) throws AccessClientException, IllegalArgumentException {
        log.debug("Updating repository '{}' in project '{}' with environments '{}'", repoKey, projectKey,
                environments);
        addRepositoryProjectResource(repoKey, projectKey, environments, false);
        log.debug("Updated repository '{}' in project '{}' with environments '{}'", repoKey, projectKey,
                environments);
    }

    // Keeps the repository in the project it already belongs to and replaces only its
    // environments. getProjectKeyOfRepository returns "default" when the lookup fails, in which
    // case the upsert is sent with the default project and its environment rules.
    @Override
    public void updateProjectRepository(@NonNull String repoKey, @Nullable Set<String> environments)
            throws AccessClientException, IllegalArgumentException {
        String projectKey = getProjectKeyOfRepository(repoKey);
        upsertProjectRepository(repoKey, projectKey, environments);
    }

    // Order matters. The key is normalised first, because the environment default, the
    // release-bundle check and the environment availability check all branch on whether the
    // project is the default one. Every validation step throws IllegalArgumentException before the
    // client is contacted. Client failures are logged with the resolved project and environments,
    // then rethrown.
    private void addRepositoryProjectResource(@NonNull String repoKey,
                                              @Nullable String projectKey,
                                              @Nullable Set<String> environments,
                                              boolean isNewResource) throws AccessClientException, IllegalArgumentException {
        // Any key that ProjectsUtils treats as default, null included, becomes the literal
        // "default", so the client receives a concrete project key on this path.
        projectKey = ProjectsUtils.isDefaultProject(projectKey) ? "default" : projectKey;
        // From here on the environment set is non-null. It is the caller's set, an empty set for
        // the default project, or {"DEV"} for other projects.
        environments = ensureEnvironmentsSpecified(projectKey, environments);
        validateProjectAndRepositoryKeyCombination(repoKey, projectKey);
        validateEnvironmentsAvailability(projectKey, environments);
        try {
            GrpcProjectClient grpcClient = getGrpcProjectClient();
            grpcClient.addProjectResource(projectKey, ResourceType.REPO, repoKey, environments, isNewResource);
        } catch (AccessClientException e) {
            log.error("Failed to add project resource: repository={}, project={}, environments={}, isNewResource={}: {}",
                    repoKey, projectKey, environments, isNewResource, e.getMessage());
            // The stack trace goes only to the debug log, keeping the error line short. The
            // exception itself still reaches the caller through the rethrow.
            log.debug("", e);
            throw e;
        }
    }

    // Default project: null becomes an empty set, and any given set is kept as is, even an empty
    // one. Other projects: null or empty becomes {"DEV"}, and a non-empty set is kept. Example:
    // project "p1" with {} gives {DEV}; "default" with {} stays {}. The replacement sets from
    // Set.of are immutable.
    @NonNull
    private Set<String> ensureEnvironmentsSpecified(@Nullable String projectKey, @Nullable Set<String> environments) {
        return ProjectsUtils.isDefaultProject(projectKey)
                ? Optional.ofNullable(environments).orElseGet(Set::of)
                : Optional.ofNullable(environments)
                .filter(values -> !values.isEmpty())
                .orElseGet(() -> Set.of("DEV"));
    }

    // Only keys that BundleConfigurationUtil reports as release bundles v2 repo keys are checked;
    // any other key returns at once. In the default project, only the default key or the
    // distribution key passes. In any other project, the project key extracted from the repo key
    // must equal projectKey exactly, with case-sensitive equals. Both failures throw
    // IllegalArgumentException.
    @VisibleForTesting
    void validateProjectAndRepositoryKeyCombination(@NonNull String repoKey, @Nullable String projectKey)
            throws IllegalArgumentException {
        if (!BundleConfigurationUtil.isReleaseBundlesV2RepoKey(repoKey)) {
            log.trace("Skip validation of repository: {} and project: {} combination", repoKey, projectKey);
            return;
        }

        boolean isDefaultProject = ProjectsUtils.isDefaultProject(projectKey);
        boolean isDefaultRepoKey = BundleConfigurationUtil.isReleaseBundlesV2DefaultRepoKey(repoKey);
        boolean isDefaultDistributionRepoKey = BundleConfigurationUtil.isReleaseBundlesV2DistributionRepoKey(repoKey);

        if (isDefaultProject && !isDefaultRepoKey && !isDefaultDistributionRepoKey) {
            throw new IllegalArgumentException(
                    String.format("Default RBv2 repository: %s cannot be created in the project: %s",
                            repoKey, projectKey));
        }

        if (!isDefaultProject) {
            if (!BundleConfigurationUtil.extractProjectKey(repoKey).equals(projectKey)) {
                throw new IllegalArgumentException(
                        String.format("RBv2 repository: %s cannot be created in the project: %s", repoKey, projectKey));
            }
        }
    }


    // Only environments outside GLOBAL_ENVIRONMENTS are checked against Access. A request that
    // names global environments only therefore makes no extra client calls.
    private void validateEnvironmentsAvailability(@Nullable String projectKey, @NonNull Set<String> environments)
            throws IllegalArgumentException {
        Set<String> customEnvironments = collectCustomEnvironments(environments);
        if (!customEnvironments.isEmpty()) {
            validateCustomEnvironmentsAvailability(projectKey, customEnvironments);
        }
    }

    // Fetches the allowed names once, then throws on the first undefined environment. The set's
    // iteration order decides which environment the message names when several are missing.
    private void validateCustomEnvironmentsAvailability(@Nullable String projectKey,
                                                        @NonNull Set<String> environments)
            throws IllegalArgumentException {
        List<String> existingEnvironments = resolveExistingEnvironments(projectKey);
        environments.forEach(environment -> {
            if (!existingEnvironments.contains(environment)) {
                String message = String.format("Undefined environment '%s' in the project '%s'", environment, projectKey);
                throw new IllegalArgumentException(message);
            }
        });
    }

    @NonNull
    private Set<String> collectCustomEnvironments(@NonNull Set<String> environments) {
        return environments
                .stream()
                .filter(environment -> !GLOBAL_ENVIRONMENTS.contains(environment))
                .collect(Collectors.toSet());
    }

    @NonNull
    private List<String> resolveExistingEnvironments(@Nullable String projectKey) {
        GrpcProjectClient client = getGrpcProjectClient();
        List<String> environments = Optional.ofNullable(client.getGlobalEnvironments()).orElseGet(List::of);
        if (!ProjectsUtils.isDefaultProject(projectKey)) {
            List<String> projectEnvironments = Optional.ofNullable(client.getEnvironments(projectKey)).orElseGet(List::of);
            environments = Stream.concat(environments.stream(), projectEnvironments.stream()).toList();
        }

        return environments;
    }

    @NonNull
    @Override
    public List<String> getAllProjectsManagedByUser() {
        log.debug("Trying to get all the projectKeys the current user has projectAdmin role on");
        return this.getUserProjectsFromAccess();
    }

    // Any exception, including a missing Access client, is logged and turned into an empty list. A
    // failed lookup therefore looks the same as a repo with no environments.
    @Override
    public List<EnvironmentEntity> getEnvironmentEntities(String repoKey) {
        try {
            return getGrpcProjectClient().getEnvironmentsEntity(repoKey, ResourceType.REPO.getKey());
        } catch (Exception e) {
            log.warn("Failed to retrieve environment entities for repoKey: '{}'", repoKey, e);
            return Collections.emptyList();
        }
    }

    // Returns an empty list on any failure. getAllProjectsRepositoriesMap builds on this result,
    // so a failure here gives it an empty map.
    @Override
    @NonNull
    public List<String> getAllProjects() {
        log.debug("Trying to retrieve all the projectKeys");
        try {
            return getGrpcProjectClient().getAllProjectKeys();
        } catch (Exception e) {
            log.warn("Failed to get all the projects keys from Access with an error {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    // Same failure handling as getAllProjects: any exception is logged and an empty immutable list
    // is returned.
    @Override
    @NonNull
    public List<ProjectEntity> getAllProjectsEntities() {
        log.debug("Trying to retrieve to retrieve all the ProjectsEntities");
        try {
            return getGrpcProjectClient().getAllProjects();
        } catch (Exception e) {
            log.warn("Failed to get all the projects entities from Access with an error {}", e.getMessage(), e);
            return List.of();
        }
    }

    // Finds the owning project first; the key goes through getProjectKeyOfRepo, so
    // RepoPathUtils.removeDashCache applies to the lookup. The repository is then removed from
    // that project. An AccessClientException is logged and rethrown. Other exceptions from the
    // removal propagate without being logged here.
    @Override
    public void removeRepositoryFromCurrentProject(@NonNull String repoKey) {
        String currentProject = getProjectKeyOfRepository(repoKey);
        try {
            log.debug("Deleting repository '{}' from project: '{}'", repoKey, currentProject);
            getGrpcProjectClient().removeProjectResource(currentProject, ResourceType.REPO, repoKey);
            log.debug("Deleted repository '{}' from project: '{}'", repoKey, currentProject);
        } catch (AccessClientException e) {
            log.error("Failed to remove repository {} from projectKey {}. {}", repoKey, currentProject, e.getMessage(),
                    e);
            throw e;
        }
    }

    // The keys are copied into a mutable HashSet because getProjectReposIncludingRemoteCache adds
    // to that set. When ignoreRemoteCacheRepos is false, each remote repo in the project also
    // brings in its "-cache" companion, if such a cache repo exists. Any exception gives an empty
    // set.
    @NonNull
    @Override
    public Set<String> getProjectRepositoriesKeys(@NonNull String projectKey, boolean ignoreRemoteCacheRepos) {
        try {
            log.debug("Trying to retrieve all the assigned and shared repositories of project {}", projectKey);
            Set<String> projectRepoKeys = new HashSet<>(
                    getGrpcProjectClient()
                            .getProjectResourceEntitiesMap(projectKey, ResourceType.REPO, false).keySet());
            if (ignoreRemoteCacheRepos) {
                return projectRepoKeys;
            }
            return getProjectReposIncludingRemoteCache(projectRepoKeys);
        } catch (Exception e) {
            log.warn("Failed to find projectKey {} resources in Access: {}", projectKey, e.getMessage(), e);
        }
        return Collections.emptySet();
    }

    // Mutates and returns the set passed in. Example: keys {p-remote, p-local}, where p-remote is
    // a remote repo and p-remote-cache is a cache config; the result is {p-remote, p-local,
    // p-remote-cache}. Without remote repos, the set comes back unchanged.
    private Set<String> getProjectReposIncludingRemoteCache(Set<String> projectRepoKeys) {
        Set<String> projectRemoteRepos = projectRepoKeys.stream().filter(
                        repoKey -> repositoryService.isRemoteRepoExist(repoKey))
                .collect(Collectors.toSet());
        if (!projectRemoteRepos.isEmpty()) {
            Set<String> remoteCachedRepos = addProjectRemoteCacheRepos(projectRemoteRepos);
            projectRepoKeys.addAll(remoteCachedRepos);
        }
        return projectRepoKeys;
    }

    // Each cache name is built by appending "-cache" to a remote key, and is kept only if it
    // appears among the cache-flagged configs. Example: remotes {r1, r2} with cache configs
    // {r1-cache} give {r1-cache}. The config list is fetched only when at least one project remote
    // exists.
    private Set<String> addProjectRemoteCacheRepos(Set<String> projectRemoteRepos) {
        Set<String> remoteCacheRepos = getRemoteCacheRepos();
        if (!remoteCacheRepos.isEmpty()) {
            return projectRemoteRepos.stream().filter(
                            repoKey -> remoteCacheRepos.contains(repoKey + "-cache"))
                    .map(repoKey -> repoKey + "-cache")
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    // Collects the keys of local, federated and cached repo configs that report isCache, for
    // matching against the derived "-cache" names.
    private Set<String> getRemoteCacheRepos() {
        return repositoryService.getLocalFederatedAndCachedRepoConfigs().stream()
                .filter(RepoConfig::isCache)
                .map(RepoConfig::getKey)
                .collect(Collectors.toSet());
    }

    @NonNull
    @Override
    public String getProjectKeyOfRepository(@Nullable String repoKey) {
        return getProjectKeyOfRepo(repoKey);
    }

    // A null or empty key maps to "default" without calling Access. Otherwise the key goes through
    // RepoPathUtils.removeDashCache before the lookup. Lookup failures also end in "default", so a
    // "default" result does not distinguish failure from an actual default assignment.
    @NonNull
    private String getProjectKeyOfRepo(@Nullable String repoKey) {
        log.debug("Trying to retrieve the assigned project of repoKey {}", repoKey);
        if (StringUtils.isEmpty(repoKey)) {
            return "default";
        }
        repoKey = RepoPathUtils.removeDashCache(repoKey);
        return getResourceProjectFromAccess(repoKey, ResourceType.REPO);
    }

    // "default" is returned both for the default project and for any failed lookup, so the caller
    // always gets a non-null string.
    @NonNull
    @Override
    public String getProjectDisplayName(String projectKey) {
        if (ProjectsUtils.isDefaultProject(projectKey)) {
            return "default";
        }

        try {
            log.debug("Trying to retrieve project display name for projectKey {}", projectKey);
            return getGrpcProjectClient().getProjectDisplayName(projectKey);
        } catch (Exception e) {
            log.warn("Failed to find project display name for projectKey {} in Access: {}", projectKey, e.getMessage(),
                    e);
            return "default";
        }
    }

    // The cache suffix is stripped before the lookup, so the map's keys are the stripped names.
    // Inputs that removeDashCache maps to the same name collapse into one entry. Any failure gives
    // an empty immutable map.
    @NonNull
    @Override
    public Map<String, String> getRepoKeyToProjectMap(@NonNull Set<String> repositories, boolean ignoreCache) {
        repositories = repositories.stream().map(RepoPathUtils::removeDashCache).collect(Collectors.toSet());
        try {
            log.debug("Trying to retrieve projects assignments for the following repositories {} with ignoreCache set to {}",
                    repositories, ignoreCache);
            return getGrpcProjectClient().getProjectForResourceMap(repositories,
                    ResourceType.REPO, ignoreCache);
        } catch (Exception e) {
            log.warn("Failed to find projects for the following repositories {} in Access: {}", repositories.toArray(),
                    e.getMessage(), e);
            return Map.of();
        }
    }

    // Does nothing for the default project. Otherwise the project must exist, and the repo key
    // must start with the project key as stored in Access, followed by a dash. Example: project
    // "abc" accepts "abc-maven" and rejects "abcmaven" or "xyz-maven". Client exceptions are not
    // caught.
    @Override
    public void validateRepoConfigIsMatchingToProjectSpec(@NonNull String projectKey, @NonNull String repoKey,
                                                          @Nullable Set<String> environments) {
        if (ProjectsUtils.isDefaultProject(projectKey)) {
            return;
        }
        ProjectSlimEntity project = getGrpcProjectClient().getProjectSlimEntity(projectKey);
        if (Objects.isNull(project)) {
            throw new IllegalArgumentException(
                    String.format("The project '%s' does not exist", projectKey));
        }
        String prefix = project.getProjectKey().concat("-");
        if (!repoKey.startsWith(prefix)) {
            throw new IllegalArgumentException(
                    String.format("The repository key '%s' should start with the project key and a dash: '%s'",
                            repoKey,
                            prefix));
        }
    }

    // -1 means no quota. It is returned for the default project, for a project that cannot be
    // fetched, and for one without a storage quota. assertProjectStorageQuota and
    // getProjectQuotaSizeByRepository use -1 to skip enforcement.
    @Override
    public long getProjectStorageQuotaBytes(String projectKey) {
        log.debug("Trying to retrieve the project storage quota of project {}", projectKey);
        if (ProjectsUtils.isDefaultProject(projectKey)) {
            return -1L;
        }
        ProjectSlimEntity projectEntity = getProjectSpec(projectKey);
        if (projectEntity != null && projectEntity.getStorageQuota() != null) {
            Long storageQuotaBytes = projectEntity.getStorageQuota().getStorageQuotaBytes();
            log.debug("Storage quota of project {} is set to {}", projectKey, storageQuotaBytes);
            return storageQuotaBytes;
        }
        return -1L;
    }

    // getProjectRepositoriesMap already turns failures into an empty map, so this returns null
    // both when the repo is not in the project and when the lookup failed.
    @Nullable
    @Override
    public ProjectResourceEntity getProjectRepositoryEntity(@NonNull String projectKey, @NonNull String repoKey) {
        try {
            log.debug("Trying to retrieve ProjectResourceEntity of repoKey {} from project {}", repoKey, projectKey);
            return getProjectRepositoriesMap(projectKey, false).getOrDefault(repoKey, null);
        } catch (Exception e) {
            log.warn("Failed to find projectKey {} resources in Access: {}", projectKey, e.getMessage(), e);
            return null;
        }
    }

    // Any failure is logged and null is returned. Callers either check for null or, like
    // assertProjectStorageQuota, require a non-null result.
    @Nullable
    @Override
    public ProjectSlimEntity getProjectSpec(String projectKey) {
        try {
            log.debug("Trying to retrieve ProjectSlimEntity of project {}", projectKey);
            return getGrpcProjectClient().getProjectSlimEntity(projectKey);
        } catch (Exception e) {
            log.warn("Failed to get projectKey {} entity from Access.", projectKey, e);
        }
        return null;
    }

    // Makes one client call per project key, all with the same ignoreCache. A project whose lookup
    // fails maps to an empty map. Collectors.toMap throws IllegalStateException if getAllProjects
    // returns the same key twice.
    @NonNull
    @Override
    public Map<String, Map<String, ProjectResourceEntity>> getAllProjectsRepositoriesMap(boolean ignoreCache) {
        log.debug("Trying to retrieve all projects and repositories map with ignoreCache set to {}", ignoreCache);
        return getAllProjects()
                .stream()
                .collect(Collectors.toMap(
                        String::toString,
                        project -> getProjectRepositoriesMap(project, ignoreCache)));
    }

    @NonNull
    @Override
    public Map<String, ProjectResourceEntity> getProjectRepositoriesMap(@NonNull String projectKey,
                                                                        boolean ignoreCache) {
        try {
            log.debug("Trying to retrieve project resource entities map of project {} with ignoreCache set to {}",
                    projectKey, ignoreCache);
            return getGrpcProjectClient()
                    .getProjectResourceEntitiesMap(projectKey, ResourceType.REPO, ignoreCache);
        } catch (Exception e) {
            log.warn("Failed to find project {} resources in Access: {}", projectKey, e.getMessage(), e);
            return Map.of();
        }
    }

    // Adds the incoming size to the current usage and compares the sum with the project quota. If
    // the quota is exceeded, ProjectsUtils updates statusHolder according to the limit type.
    // Example: quota 1000, usage 900, contentLength 150 gives 1050 > 1000, so the status is
    // updated; a sum of exactly 1000 passes. If the usage cache is unavailable, usage counts as 0,
    // so only content larger than the whole quota trips the check.
    @Override
    public void assertProjectStorageQuota(String repoKey, MutableStatusHolder statusHolder, long contentLength) {
        long projectLimit = getProjectQuotaSizeByRepository(repoKey);
        if (projectLimit == -1L) {
            return;
        }
        String project = getProjectKeyOfRepository(repoKey);
        long projectTotalSize;
        try {
            projectTotalSize = storageService.getProjectStorageUsage(project);
            log.debug("Project {} has total storage usage of {} bytes out of {} bytes limit.", project,
                    projectTotalSize, projectLimit);
        } catch (CacheUnAvailableException e) {
            projectTotalSize = 0;
            log.debug("Could not get total storage usage of project {} since Storage Usage Summary cache is " +
                    "temporarily unavailable", project);
        }
        long expectedProjectTotalSize = projectTotalSize + contentLength;
        if (expectedProjectTotalSize > projectLimit) {
            // The spec is fetched again here. If it can no longer be retrieved, requireNonNull
            // throws NullPointerException instead of updating the status holder.
            ProjectSlimEntity projectEntity = Objects.requireNonNull(getProjectSpec(project));
            // A spec without a storage quota entity counts as a hard limit.
            boolean isSoftLimit = Optional.ofNullable(projectEntity.getStorageQuota())
                    .map(StorageQuotaEntity::isSoftLimit)
                    .orElse(false);
            ProjectsUtils.handleStatusUpdateByQuotaLimitType(statusHolder, isSoftLimit, log);
            printQuotaExceededOnDebug(projectLimit, project, expectedProjectTotalSize, isSoftLimit);
        }
    }

    // The isDebugEnabled guard skips converting both byte counts with byteCountToDisplaySize when
    // debug logging is off.
    private void printQuotaExceededOnDebug(long projectLimit, String project, long expectedProjectTotalSize,
                                           boolean isSoftLimit) {
        String limitType = isSoftLimit ? "soft" : "hard";
        if (log.isDebugEnabled()) {
            log.debug("Project {} is about to use {} of storage which exceeds the {} limit of {}.", project,
                    FileUtils.byteCountToDisplaySize(expectedProjectTotalSize), limitType,
                    FileUtils.byteCountToDisplaySize(projectLimit));
        }
    }

    // Returns -1 when the projects quota feature is off, or when the repository resolves to the
    // default project. Because failed owner lookups resolve to "default", they also give -1. In
    // every other case, it returns whatever getProjectStorageQuotaBytes reports.
    @Override
    public long getProjectQuotaSizeByRepository(@NonNull String repoKey) {
        if (!(storageService.isProjectsStorageQuotaEnabled())) {
            log.debug("Projects storage quota is disabled.");
            return -1L;
        }
        String project = getProjectKeyOfRepository(repoKey);
        if (ProjectsUtils.isDefaultProject(project)) {
            log.debug("Project is either empty or default for repository key: '{}'", repoKey);
            return -1L;
        }
        long projectStorageQuotaBytes = getProjectStorageQuotaBytes(project);
        log.debug("Project storage quota is: '{}'", projectStorageQuotaBytes);

        return projectStorageQuotaBytes;
    }

    // Interval and initial delay are configured in minutes and converted to milliseconds for the
    // task, for example 60 becomes 3600000. The running flag is set only after startTask returns.
    private void startStorageQuotaNotificationJobIfNeeded() {
        if (isProjectStorageQuotaNotificationJobRunning.get()) {
            return;
        }
        Task task = TaskUtils.createRepeatingTask(ProjectStorageQuotaNotificationJob.class,
                TimeUnit.MINUTES.toMillis(ConstantValues.projectsStorageQuotaNotificationJobIntervalMinutes
                        .getInt()),
                TimeUnit.MINUTES.toMillis(
                        ConstantValues.projectsStorageQuotaNotificationJobInitialDelayMinutes.getInt()),
                "Projects Storage Quota notification emails sender job");
        taskService.startTask(task, false);
        isProjectStorageQuotaNotificationJobRunning.set(true);
        log.info("Scheduling ProjectStorageQuotaNotificationJob to run every {} minutes",
                ConstantValues.projectsStorageQuotaNotificationJobIntervalMinutes.getInt());
    }

    // Gathers users who hold the role named exactly "Project Admin" directly, plus every member of
    // groups holding that role, merged into one set. A user name that the users client cannot find
    // contributes nothing. A user found both ways appears once as far as User equality allows.
    @NonNull
    @Override
    public Set<User> getProjectAdmins(@NonNull ProjectEntity projectKey) {
        UsersClient usersClient = accessService.getAccessClient().cachedUsers();
        GroupsClient groupsClient = accessService.getAccessClient().groups();
        Set<User> projectAdminUsers = projectKey.getUsers().entrySet().stream()
                .filter(userToRolesEntry -> userToRolesEntry.getValue().getRoles().contains("Project Admin"))
                .map(Map.Entry::getKey)
                .flatMap(username -> usersClient.findUserByUsername(username).stream())
                .collect(Collectors.toSet());

        Set<User> projectAdminGroupsUsers = projectKey.getGroups().entrySet().stream()
                .filter(groupToRolesEntry -> groupToRolesEntry.getValue().getRoles().contains("Project Admin"))
                .map(Map.Entry::getKey)
                .flatMap(group -> groupsClient.findGroupUsers(group).getUsers().stream())
                .collect(Collectors.toSet());

        return Stream.of(projectAdminUsers, projectAdminGroupsUsers)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    // Prefers the principal from AuthorizationService. Only when that is empty and the legacy
    // permissions cache is enabled does it build one from the Access user, looked up by name, and
    // the user's groups. It gives up only when neither the user nor any group is found, so a
    // principal can be built with a null user as long as groups exist.
    @Nonnull
    private Optional<AccessPrincipal> getCurrentAccessPrincipal(SimpleUser simpleUser) {
        Optional<AccessPrincipal> accessPrincipalOptional = authorizationService.getCurrentAccessPrincipal();
        if (accessPrincipalOptional.isEmpty() && PermissionsCacheType.isLegacyCacheEnabled()) {
            List<String> groups = getUserGroupsNames(simpleUser);
            String userName = simpleUser.getUsername();
            User user = accessService.getAccessClient().cachedUsers().findUserByUsername(userName, true).orElse(null);
            if (user == null && (groups == null || groups.isEmpty())) {
                log.debug("No user or groups found for the current authentication, username is '{}'."
                        + "Returning empty access principal", userName);
                return Optional.empty();
            }
            return Optional.of(AccessPrincipalImpl.create(user, groups));
        }
        if (accessPrincipalOptional.isEmpty()) {
            log.debug("Could not obtain access principal for current authentication. " +
                    "LegacyCacheEnabled is '{}'. Returning empty access principal", PermissionsCacheType.isLegacyCacheEnabled());
        }
        return accessPrincipalOptional;
    }

    // Unauthenticated callers get an empty list. A SimpleUser flagged as admin gets every project
    // key exactly as Access returns it. Other users get the projects Access reports as managed by
    // their name and groups, with "default" removed; that filter applies only to non-admins. Any
    // exception gives an empty list.
    @NonNull
    private List<String> getUserProjectsFromAccess() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication == null) {
            log.debug("User is not authenticated");
            return Collections.emptyList();
        }
        SimpleUser user = getSimpleUser(authentication);
        try {
            // super admins get all the projects
            if (user.isAdmin()) {
                log.debug("User {} is super admin, returning all the projectKeys", user.getUsername());
                return getGrpcProjectClient().getAllProjectKeys();
            }
            List<String> groups = getUserGroupsNames(user);
            log.debug("Trying to retrieve all the projectKeys that user {} with groups {} has project admin role on",
                    user.getUsername(), groups);
            return getGrpcProjectClient()
                    .getAllProjectsManagedByUser(user.getUsername(), groups)
                    .stream()
                    .filter(projectKey -> !"default".equals(projectKey))
                    .toList();
        } catch (Exception e) {
            log.warn("Failed to find user {} projects in access. {}", user.getUsername(), e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    // Falls back to "default" on any exception. AccessClientStateException, raised while there is
    // no Access client yet, is logged without a stack trace; other failures are logged with one.
    @NonNull
    private String getResourceProjectFromAccess(@NonNull String resourceName, ResourceType resourceType) {
        try {
            log.debug("Trying to retrieve the assigned project key of resource name '{}' from resource type {}",
                    resourceName, resourceType);
            return getGrpcProjectClient().getProjectForResource(resourceName, resourceType);
        } catch (AccessClientStateException e) {
            log.warn("Failed to find the project key of '{}' from {} resource type in access: {}",
                    resourceName, resourceType.getKey(), e.getMessage());
        } catch (Exception e) {
            log.warn("Failed to find the project key of '{}' from {} resource type in access: {}",
                    resourceName, resourceType.getKey(), e.getMessage(), e);
        }
        return "default";
    }

    // Returns null, not an empty list, when the user has no groups. Some callers substitute an
    // empty list or test for null, while the others hand null straight to the project client.
    @Nullable
    private List<String> getUserGroupsNames(SimpleUser simpleUser) {
        Set<UserGroupInfo> userGroups = simpleUser.getDescriptor().getGroups();
        if (userGroups.isEmpty()) {
            return null;
        }
        return userGroups.stream()
                .map(UserGroupInfo::getGroupName)
                .toList();
    }

    // A project counts as existing when Access returns a non-blank display name for it. Blank keys
    // and any failure count as not existing.
    @Override
    public boolean isProjectExists(String projectKey) {
        if (StringUtils.isBlank(projectKey)) {
            return false;
        }

        try {
            log.debug("Checking if project exists: {}", projectKey);
            return StringUtils.isNotBlank(getGrpcProjectClient().getProjectDisplayName(projectKey));
        } catch (Exception e) {
            log.debug("Failed to find project {} in Access: {}", projectKey, e.getMessage());
        }
        return false;
    }

    // A blank or null projectKey makes canDoInternal resolve the project from the repo key. A
    // given key is used as is, without checking it against the repo's actual owner.
    @Override
    public boolean canDoToProjectRepoResource(@Nonnull RepoActionType repoAction,
                                              @Nonnull String repoKey,
                                              @Nullable String projectKey,
                                              @Nonnull RepoDetailsType repoType) {
        return checkAuthorizationAndExecute(user -> canDoInternal(repoAction, repoKey, projectKey, user, repoType));
    }

    // Always resolves the project from the repo key, because null is passed as the project key.
    @Override
    public boolean canDoToProjectRepoResource(@Nonnull RepoActionType repoAction, @Nonnull String repoKey,
            @Nonnull RepoDetailsType repoType) {
        return checkAuthorizationAndExecute(user -> canDoInternal(repoAction, repoKey, null, user, repoType));
    }

    // Uses only the project-admin resource check with the TRIGGER_SECURITY action. Neither the
    // granular principal check nor the access-token check is consulted.
    @Override
    public boolean canXrayIndexProjectRepoResource(@Nonnull String repoKey) {
        return checkAuthorizationAndExecute(
                user -> canProjectAdminDoOnRepo(repoKey, List.of(RoleActions.TRIGGER_SECURITY), user));
    }

    // The predicate requires both the project-admin role and the MANAGE_RESOURCES action, so it is
    // false for the default project.
    @Override
    public boolean canManageProjectResources(@Nullable String projectKey) {
        return checkAuthorizationAndExecute(user -> canManageProjectResourcesInternal(projectKey, user));
    }

    // Platform admins pass through the shared gate. Everyone else goes through
    // canReadFullRepoConfigInternal, which treats update or delete rights as enough to read the
    // full config.
    @Override
    public boolean canReadFullRepoConfig(@Nonnull String repoKey, @Nonnull RepoDetailsType repoType) {
        return checkAuthorizationAndExecute(user -> canReadFullRepoConfigInternal(repoKey, user, repoType));
    }

    // Plain cast of the principal. A principal that is not a SimpleUser causes a
    // ClassCastException.
    private static SimpleUser getSimpleUser(@NonNull Authentication authentication) {
        return (SimpleUser) authentication.getPrincipal();
    }

    private static boolean isAuthenticated(Authentication authentication) {
        return authentication != null && authentication.isAuthenticated();
    }

    // Returns an empty string instead of the username when the user has applied permission groups
    // and is not an identity. Every caller passes the result as the username argument to the
    // project client.
    private String getUsernameIfExists(SimpleUser simpleUser) {
        return simpleUser.isAppliedPermissionsGroups() && !simpleUser.isIdentity() ? "" : simpleUser.getUsername();
    }

    // Skipped unless the sync flag is enabled. The interval is read as a long and passed to the
    // task unchanged, with no initial delay. Unlike the quota job, it is not converted from
    // minutes.
    private void startSyncResourcesWithAccessJob() {
        if (!ConstantValues.syncResourcesWithAccessJobEnabled.getBoolean()) {
            log.info("SyncRepositoriesWithAccessJob is disabled, not scheduling");
            return;
        }

        Task deleteReposFromAccessTask = TaskUtils.createRepeatingTask(SyncRepositoriesWithAccessJob.class,
                ConstantValues.syncResourcesWithAccessJobInterval.getLong(), 0L,
                "Delete repos from Access");
        taskService.startTask(deleteReposFromAccessTask, false);
    }

    // The decision comes from the role scopes carried in the token; no user lookup or security
    // context is involved.
    @Override
    public boolean isAnyProjectAdmin(@NonNull JwtAccessToken jwtAccessToken) {
        return getGrpcProjectClient().isAnyProjectAdminByRoleScope(jwtAccessToken);
    }

    // Token-based check for a single project. Unlike the SimpleUser overload, it has no
    // default-project shortcut and no exception handling.
    @Override
    public boolean isProjectAdmin(@NonNull JwtAccessToken jwtAccessToken, String projectKey) {
        return getGrpcProjectClient().isProjectAdminByRoleScopeAndProjectKey(jwtAccessToken, projectKey);
    }

    // Platform admins pass for any project, including default. Other callers need an authenticated
    // SimpleUser and then go through the public overload, which returns false for the default
    // project and for AccessClientException.
    @Override
    public boolean isProjectAdmin(String projectKey) {
        if (securityService.isAdmin()) {
            return true;
        }

        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!(isAuthenticated(authentication))) {
            return false;
        }
        return isProjectAdmin(projectKey, getSimpleUser(authentication));
    }

    /**
     * Collects the repositories of a virtual repo that are neither assigned to nor shared with the project
     *
     * @param repoKey    virtual repo key
     * @param projectKey project key
     * @return repositories of the virtual repo that are not part of the project
     */
    @Override
    public Set<RepoDescriptor> getIneligibleRepos(String repoKey, String projectKey) {
        if (projectKey.equalsIgnoreCase("default")) {
            return Collections.emptySet();
        }
        // The result stays empty when the virtual repo is not found, when the project's assigned
        // repos come back empty (which is also what a failed lookup returns), or on any exception.
        // Remote cache repos are left out of the project set, so a cache repo that is a member of
        // the virtual repo counts as ineligible unless it is assigned directly.
        Set<RepoDescriptor> ineligibleReposKeys = new HashSet<>();
        try {
            log.debug("Retrieving unshared repositories of project {} with repoKey {}", projectKey, repoKey);
            VirtualRepoDescriptor virtualRepoDescriptor = repositoryService.virtualRepoDescriptorByKey(repoKey);
            if (virtualRepoDescriptor != null) {
                Set<String> projectAssignedAndSharedRepositories = getProjectRepositoriesKeys(projectKey, true);
                if (!projectAssignedAndSharedRepositories.isEmpty()) {
                    ineligibleReposKeys = collectIneligibleReposKeys(virtualRepoDescriptor,
                            projectAssignedAndSharedRepositories);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to find unshared repositories of project {} with repoKey {}. due to {}",
                    projectKey, repoKey, e.getMessage(), e);
        }
        return ineligibleReposKeys;
    }

    // Resolves the project key first. CREATE in the default project is refused; through
    // checkAuthorizationAndExecute, platform admins never get this far. With granular permissions
    // on, Access decides from a REPOSITORY permission scope carrying the mapped action and a
    // "repoType" attribute, and a missing principal means deny. Otherwise the legacy role-action
    // check runs. An AccessClientException means deny.
    @VisibleForTesting
    boolean canDoInternal(@Nonnull RepoActionType repoAction,
                          @Nonnull String repoKey,
                          @Nullable String projectKeyParam,
                          @Nonnull SimpleUser user,
                          @Nonnull RepoDetailsType repoType) {
        String projectKey = fetchProjectKeyIfNeeded(projectKeyParam, repoKey);
        try {
            // repos in the 'default' project can only be created by platform admins
            if (RepoActionType.CREATE == repoAction && ProjectsUtils.isDefaultProject(projectKey)) {
                log.debug("Only platform admins are allowed to create repos in 'default' project");
                return false;
            }
            if (ConstantValues.enableGranularProjectRepoPermissions.getBoolean()) {
                Optional<AccessPrincipal> accessPrincipalOptional = getCurrentAccessPrincipal(user);
                if (accessPrincipalOptional.isPresent()) {
                    AccessPrincipal accessPrincipal = accessPrincipalOptional.get();
                    // The repo type is sent as a lower-case single-value attribute, so the
                    // permission scope can tell repository kinds apart.
                    Map<String, List<String>> attributes = Map.of("repoType", List.of(repoType.typeNameLowercase()));
                    Action accessAction = mapToAccessAction(repoAction);
                    PermissionScope permissionScope = PermissionScope.create(
                            PermissionScopeResourceType.REPOSITORY, repoKey, null, accessAction, projectKey, attributes);
                    log.debug("Checking if current user can '{}' repo '{}' and project '{}'. " +
                            "Access principal '{}', permission scope '{}'", repoAction, repoKey, projectKey,
                            accessPrincipal, permissionScope);
                    return accessService.getAccessClient().cachedAuth()
                            .principalCanDo(accessPrincipal, permissionScope);
                }
                log.info("Could not obtain access principal for current authentication. Returning false.");
                return false;
            }
            // try to determine whether user is project admin OR has manage resources power
            return legacyManageResourcesCheck(repoAction, repoKey, projectKey, user, repoType);
        } catch (AccessClientException e) {
            log.warn("Failed to check if user '{}' can '{}' repo resource '{}' in project '{}'. {}",
                    user.getUsername(), repoAction, repoKey, projectKey, e.getMessage(), e);
        }
        return false;
    }

    @VisibleForTesting
    boolean canReadFullRepoConfigInternal(@Nonnull String repoKey, @Nonnull SimpleUser user, @Nonnull RepoDetailsType repoType) {
        // Legacy mode requires update rights. Granular mode accepts either update or delete
        // rights. The project key is resolved once and passed on, so canDoInternal does not look
        // it up again; a "default" result is not blank and is kept.
        String projectKey = getProjectKeyOfRepo(repoKey);

        try {
            if (!ConstantValues.enableGranularProjectRepoPermissions.getBoolean()) {
                log.debug("Fallback to legacy check for 'read full repo config' permission");
                return legacyManageResourcesCheck(RepoActionType.UPDATE, repoKey, projectKey, user, repoType);
            }

            log.debug("Checking for 'read' permission based on 'update' or 'delete' permissions");
            return canDoInternal(RepoActionType.UPDATE, repoKey, projectKey, user, repoType) ||
                    canDoInternal(RepoActionType.DELETE, repoKey, projectKey, user, repoType);
        } catch (AccessClientException e) {
            log.warn("Failed to check if user '{}' can read full config for repo resource '{}' in project '{}'. {}",
                    user.getUsername(), repoKey, projectKey, e.getMessage(), e);
        }
        return false;
    }

    @VisibleForTesting
    boolean canManageProjectResourcesInternal(@Nullable String projectKey, @NonNull SimpleUser user) {
        // Makes two sequential client calls, and both must pass: project admin first, then the
        // MANAGE_RESOURCES action. The default project already fails the first step.
        if (!isProjectAdmin(projectKey, user)) {
            return false;
        }

        try {
            // check if user can Manage Resources
            String username = getUsernameIfExists(user);
            List<String> groups = getUserGroupsNames(user);
            return getGrpcProjectClient().canDoAction(username, projectKey, groups,
                    RoleActions.MANAGE_RESOURCES);
        } catch (AccessClientException e) {
            log.warn("Failed to check if user '{}' can manage resources in project '{}'",
                    user.getUsername(), projectKey, e);
        }
        return false;
    }

    @VisibleForTesting
    RoleActions getManageRepoRoleActions(RepoDetailsType repoType) {
        return ConstantValues.restrictRemoteRepositoryManagement.getBoolean()
               && RepoDetailsType.REMOTE == repoType
                       ? RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE
                       : RoleActions.MANAGE_RESOURCES;
    }

    @Nonnull
    private String fetchProjectKeyIfNeeded(@Nullable String projectKeyFromInput, @Nonnull String repoKey) {
        if (StringUtils.isBlank(projectKeyFromInput)) {
            return getProjectKeyOfRepo(repoKey);
        }
        return projectKeyFromInput;
    }

    // Asks AuthorizationService whether the caller's access token grants the action on the repo in
    // the project. In legacy mode the action is always WRITE; in granular mode it follows
    // mapToAccessAction. Unlike the scope in canDoInternal, this one carries no repoType
    // attribute.
    private boolean canDoToRepoByAccessToken(String projectKey, String repoKey, RepoActionType repoAction) {
        Action accessAction = ConstantValues.enableGranularProjectRepoPermissions.getBoolean()
                ? mapToAccessAction(repoAction)
                : Action.WRITE;
        PermissionScope permissionScope = PermissionScope.create(
                PermissionScopeResourceType.REPOSITORY, repoKey, null, accessAction, projectKey);
        if (authorizationService.isGrantedByAccessToken(permissionScope)) {
            log.debug("Current user is allowed to '{}' repo '{}' in project '{}' based on access token permissions",
                    repoAction, repoKey, projectKey);
            return true;
        }

        log.debug("Current user is not allowed to '{}' repo '{}' in project '{}' based on access token permissions",
                repoAction, repoKey, projectKey);
        return false;
    }

    // CREATE checks the role action against the project key. Other actions check it through the
    // project-admin check on the repo itself. In both cases a grant in the access token is enough,
    // and it is tried only after the client call returns false.
    private boolean legacyManageResourcesCheck(RepoActionType repoAction, String repoKey, String projectKey,
            SimpleUser user, RepoDetailsType repoType) {
        String username = getUsernameIfExists(user);
        List<String> groups = getUserGroupsNames(user);
        log.debug("Checking if user '{}' with groups '{}' can manage repo resource '{}' for project '{}'",
                username, groups, repoKey, projectKey);
        RoleActions roleActions = getManageRepoRoleActions(repoType);
        if (RepoActionType.CREATE == repoAction) {
            return getGrpcProjectClient()
                           .canDoAction(username, projectKey, groups, roleActions)
                   || canDoToRepoByAccessToken(projectKey, repoKey, repoAction);
        }
        // if not create repo, determine if user is project admin using the repoKey
        return canProjectAdminDoOnRepo(repoKey, List.of(roleActions), user)
               || canDoToRepoByAccessToken(projectKey, repoKey, repoAction);
    }

    // Shared gate for the public can* methods. A platform admin gets true without consulting
    // Access, and an unauthenticated caller gets false. Only then does the predicate run with the
    // current SimpleUser.
    private boolean checkAuthorizationAndExecute(
            Predicate<SimpleUser> internalPermissionsCheckFunction) {
        if (securityService.isAdmin()) {
            return true;
        }
        SimpleUser user = checkAuthenticationAndGetUser();
        if (user == null) {
            return false;
        }
        return internalPermissionsCheckFunction.test(user);
    }

    @Nullable
    private SimpleUser checkAuthenticationAndGetUser() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (!(isAuthenticated(authentication))) {
            return null;
        }
        return getSimpleUser(authentication);
    }

    // Sends the adjusted username and the group names, which may be null. It has no
    // default-project shortcut and no exception handling; callers supply both.
    private boolean isProjectAdmin(@NonNull SimpleUser simpleUser, String projectKey) {
        String username = getUsernameIfExists(simpleUser);
        List<String> groups = getUserGroupsNames(simpleUser);
        return getGrpcProjectClient().isProjectAdmin(username, projectKey, groups);
    }

    // No project key is sent; the client works from the repo key, resource type, actions and the
    // caller's name and groups.
    private boolean canProjectAdminDoOnRepo(String repoKey, List<RoleActions> actions, SimpleUser user) {
        String username = getUsernameIfExists(user);
        List<String> groups = getUserGroupsNames(user);
        return getGrpcProjectClient().canProjectAdminDoOnResource(repoKey, ResourceType.REPO, actions, username, groups);
    }

    // Keeps the member descriptors whose key is not in the project set. Example: members {a, b, c}
    // with project set {a} give the descriptors for b and c.
    private Set<RepoDescriptor> collectIneligibleReposKeys(VirtualRepoDescriptor virtualRepoDescriptor,
                                                           Set<String> projectAssignedAndSharedRepositories) {
        return virtualRepoDescriptor.getRepositories().stream()
                .filter(innerRepoDescriptor ->
                        !projectAssignedAndSharedRepositories.contains(innerRepoDescriptor.getKey()))
                .collect(Collectors.toSet());
    }

    // A switch expression with no default branch. CREATE and UPDATE both need WRITE, and DELETE
    // needs DELETE. Adding a RepoActionType constant stops this from compiling until the constant
    // is mapped.
    private Action mapToAccessAction(RepoActionType repoAction) {
        return switch (repoAction) {
            case CREATE, UPDATE -> Action.WRITE;
            case DELETE -> Action.DELETE;
        };
    }
}
