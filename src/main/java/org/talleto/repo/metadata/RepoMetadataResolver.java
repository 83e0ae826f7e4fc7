package org.talleto.repo.metadata;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoMetadata;
import org.talleto.repo.RepoReplicationUtil;
import org.jfrog.access.client.project.EnvironmentEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.common.ResourceType;
import org.springframework.stereotype.Component;

/**
 * Resolves the metadata ({@link RepoMetadata}) for a repository.
 *
 * <p>Each component is resolved independently and degrades to an empty / {@code null} / {@code false}
 * value when its lookup fails or yields nothing, so one failing lookup never blocks the rest.</p>
 */
@Slf4j
@Component
public class RepoMetadataResolver {

    private final ProjectsService projectsService;
    private final CentralConfigService centralConfigService;

    public RepoMetadataResolver(ProjectsService projectsService, CentralConfigService centralConfigService) {
        this.projectsService = projectsService;
        this.centralConfigService = centralConfigService;
    }

    /**
     * Build the repository metadata block. Each component is computed independently and defaults
     * (null / false / empty list) when its lookup fails.
     *
     * @return metadata block; empty metadata when the config or its key is null.
     */
    public RepoMetadata resolve(@Nullable RepoConfig repoConfig) {
        // A config without a key cannot be looked up, so it gets the empty metadata block instead
        // of partial lookups.
        if (repoConfig == null || repoConfig.getKey() == null) {
            return RepoMetadata.empty();
        }
        String key = repoConfig.getKey();
        // The project key is resolved first because the resource entity lookup needs it. A null
        // key here also makes the entity null.
        String rawProjectKey = resolveProjectKey(key);
        ProjectResourceEntity entity = resolveResourceEntity(key, rawProjectKey);
        // Replication is resolved from the config itself and does not depend on the project
        // lookups.
        boolean hasReplication = resolveHasReplication(repoConfig, key);
        // The global 'default' project is reported as null
        return new RepoMetadata(wireProject(rawProjectKey), hasSharedProjects(entity),
                hasReplication, environments(key, entity));
    }

    /**
     * True iff this repo has enabled replication according to the central config; false when it cannot be
     * resolved.
     */
    private boolean resolveHasReplication(RepoConfig repoConfig, String key) {
        try {
            // Only RuntimeException is caught. Errors still propagate. This failure is logged at
            // warn, while the project lookups below log at debug.
            return RepoReplicationUtil.hasEnabledReplication(
                    repoConfig, centralConfigService.getDescriptor());
        } catch (RuntimeException e) {
            log.warn("Could not resolve replication status for repo '{}': {}", key, e.getMessage());
            return false;
        }
    }

    @Nullable
    private String resolveProjectKey(String key) {
        try {
            return projectsService.getProjectKeyOfRepository(key);
        } catch (RuntimeException e) {
            log.debug("Could not resolve project key for repo '{}': {}", key, e.getMessage());
            return null;
        }
    }

    /**
     * Project surfaced on the payload: real project keys pass through, but the global
     * {@code 'default'} and a missing key both collapse to {@code null}.
     */
    @Nullable
    private static String wireProject(@Nullable String rawProjectKey) {
        // The comparison with 'default' is exact and case-sensitive.
        if (rawProjectKey == null || "default".equals(rawProjectKey)) {
            return null;
        }
        return rawProjectKey;
    }

    @Nullable
    private ProjectResourceEntity resolveResourceEntity(String key, @Nullable String projectKey) {
        // Repos in the global 'default' project are never queried for resources. They report no
        // shared projects and take their environments from the repository fallback.
        if (projectKey == null || "default".equals(projectKey)) {
            return null;
        }
        try {
            Map<String, ProjectResourceEntity> resources =
                    projectsService.getProjectResourceEntitiesMap(projectKey, ResourceType.REPO, false);
            // A null map and a repo absent from the map both yield null.
            return resources == null ? null : resources.get(key);
        } catch (RuntimeException e) {
            log.debug("Could not resolve project resource entity for repo '{}' in project '{}': {}", key, projectKey, e.getMessage());
            return null;
        }
    }

    /**
     * A null or empty shared set both count as not shared.
     */
    private static boolean hasSharedProjects(@Nullable ProjectResourceEntity entity) {
        if (entity == null) return false;
        Set<String> shared = entity.getSharedWithProjects();
        return shared != null && !shared.isEmpty();
    }

    private List<String> environments(String key, @Nullable ProjectResourceEntity entity) {
        // Prefer the project-resource entity's environments
        if (entity != null &&
                entity.getEnvironments() != null
                && !entity.getEnvironments().isEmpty()) {
            // Sorted so the order is stable across calls, e.g. [prod, dev] becomes [dev, prod].
            return entity.getEnvironments().stream().sorted().toList();
        }
        // Fall back to the environments assigned to the repository itself
        try {
            // Reached when there is no entity or the entity lists no environments. Failure or no
            // result gives an empty list, never null.
            List<EnvironmentEntity> envEntities = projectsService.getEnvironmentEntities(key);
            if (envEntities == null || envEntities.isEmpty()) {
                return Collections.emptyList();
            }
            return envEntities.stream().map(EnvironmentEntity::getName).sorted().toList();
        } catch (RuntimeException e) {
            log.debug("Could not resolve environments for repo '{}': {}", key, e.getMessage());
            return Collections.emptyList();
        }
    }
}
