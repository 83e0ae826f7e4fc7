/*
 * Computes each project's binary storage size in a throttled background pass and serves the
 * results from a project-keyed storage cache. calculateAllProjectsSizes takes projects from the
 * storage summary's per-project file counts and drops stale cache entries. For each remaining
 * project it resolves the repositories, keeps the eligible ones, asks NodesDao for their combined
 * binary size and stores a ProjectSizeEntry. Projects or repositories that break a limit are
 * stored as failure entries rather than left out, so readers can see why no size exists. Every
 * write goes through storeSafely, whose overwrite rule keeps an earlier result when only a server
 * error follows it.
 */
package org.talleto.storage.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoDetailsType;
import org.talleto.storage.CacheUnAvailableException;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.storage.StorageSummaryService;
import org.talleto.storage.db.fs.dao.NodesDao;
import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;
import org.talleto.storage.service.ProjectSizeEntry.CalcStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectBinarySizeServiceImpl implements ProjectBinarySizeService {

    /**
     * Entity type under which every project entry is read, written and purged in
     * StorageCacheService; all methods here share this one key space.
     */
    private static final String ENTITY_TYPE_PROJECT = "PROJECT";

    private final StorageCacheService<ProjectSizeEntry> storageCacheService;
    private final ProjectsService projectsService;
    private final RepositoryService repositoryService;
    private final StorageSummaryService storageSummaryService;
    private final NodesDao nodesDao;
    /**
     * Divisor for the pause between projects; the constructor keeps it at 1 or more.
     */
    private final int executionDelayFactor;
    private final int maxRepos;
    private final long maxArtifacts;
    /**
     * True when a project's total file count is at most maxArtifacts; the filter and peekProject
     * both use it, so they apply the same bound.
     */
    private final LongPredicate withinLimit;
    /**
     * Rejects only the project named "default"; every other name passes.
     */
    private final Predicate<String> eligibleProjectName;
    /**
     * Parses stored JSON values back into ProjectSizeEntry when overwriteExisting needs the
     * previous status.
     */
    private final ObjectMapper mapper;


    @Autowired
    public ProjectBinarySizeServiceImpl(StorageCacheService<ProjectSizeEntry> storageCacheService,
                                        ProjectsService projectsService,
                                        RepositoryService repositoryService,
                                        StorageSummaryService storageSummaryService,
                                        NodesDao nodesDao) {
        this.storageCacheService = storageCacheService;
        this.projectsService = projectsService;
        this.repositoryService = repositoryService;
        this.storageSummaryService = storageSummaryService;
        this.nodesDao = nodesDao;
        // A zero factor would make the sleep division in calculateAllProjectsSizes throw, and a
        // negative one would yield no pause, so both are replaced by 1, which makes the pause as
        // long as the last calculation.
        int factor = ConstantValues.projectBinaryStorageExecutionDelayFactor.getInt();
        if (factor <= 0) {
            log.warn("Execution delay factor must be a positive integer and not {}. It will be set to 1", factor);
            factor = 1;
        }
        this.executionDelayFactor = factor;
        // Limits are read once here, and the final fields keep these values for the bean's
        // lifetime.
        this.maxRepos = ConstantValues.projectBinaryStorageMaxRepos.getInt();
        this.maxArtifacts = ConstantValues.projectBinaryStorageMaxArtifacts.getLong();
        // Example with maxArtifacts 1000: a count of 1000 passes and 1001 fails.
        this.withinLimit = count -> count <= maxArtifacts;
        this.eligibleProjectName = projectName -> !"default".equals(projectName);
        this.mapper = new ObjectMapper();
    }

    @Override
    @Nullable
    public ProjectBinarySizeService.ProjectBinarySizeInfo getProjectBinarySizeInfo(@NonNull String projectKey) {
        // Failure entries are returned too, wrapped the same way; only successes get the debug
        // log, and a missing entry yields null rather than an empty info.
        return storageCacheService.get(ENTITY_TYPE_PROJECT, projectKey, ProjectSizeEntry.class)
                .map(cacheEntry -> {
                    ProjectSizeEntry value = cacheEntry.value();
                    if (value.isSuccess()) {
                        log.debug("Retrieved cached binary storage for project {}: {} bytes",
                                projectKey, value.projectSize());
                    }
                    return new ProjectBinarySizeService.ProjectBinarySizeInfo(cacheEntry);
                })
                .orElse(null);
    }

    /**
     * Returns all project with their cached pre-calculated binary storage size.
     *
     * @return Collection of all cached projects with their binary storage size.
     */
    @Override
    public List<ProjectBinarySizeService.ProjectBinarySizeInfo> getAllProjectsBinaryStorage() {
        // An absent result becomes an empty list; toList makes the returned list unmodifiable.
        return storageCacheService.get(ENTITY_TYPE_PROJECT, ProjectSizeEntry.class)
                .orElse(Collections.emptyList())
                .stream().map(ProjectBinarySizeInfo::new)
                .toList();
    }

    /**
     * Calculates binary storage size of all projects associated with repositories.
     * Projects having more than specific number of repositories or their repositories
     * having more than specific number of artifacts are excluded from the calculation.
     * <p>
     * Results are stored in cache with calculation timestamp.
     *
     * @return Number of processed projects
     */
    @Override
    public int calculateAllProjectsSizes() {
        log.info("Starting binary storage size calculation for all projects");
        // Taken before filterProjects runs, because it also serves as the cut-off passed to
        // deleteRemovedProjectsFromCache.
        long startTime = System.currentTimeMillis();
        int processedCount = 0;
        int totalCount = 0;
        boolean interrupted = false;
        // Null means the storage summary was unavailable, while an empty set means no project
        // passed the filters.
        Set<String> eligibleProjects = filterProjects();
        if (eligibleProjects == null) {
            // Without a storage summary, the cached entries are kept as they are.
            eligibleProjects = Collections.emptySet();
        } else {
            // Purges cached projects that no longer pass the filters before any new sizes are
            // written.
            deleteRemovedProjectsFromCache(eligibleProjects, startTime);
        }
        Set<String> skippedProjects = new HashSet<>(eligibleProjects.size());
        // Order follows the collected set, so projects are not guaranteed to be processed in the
        // same order between runs.
        for (final String projectName : eligibleProjects) {
            totalCount++;
            // don't print interruption warning for every project
            if (interrupted || Thread.currentThread().isInterrupted()) {
                // Once an interrupt is seen, the local flag marks every remaining project as
                // skipped without checking the thread again; skipped projects still raise
                // totalCount but not processedCount.
                skippedProjects.add(projectName);
                interrupted = true;
                continue;
            }
            try {
                log.debug("Start calculating binary storage for project {}", projectName);
                long start = System.currentTimeMillis();
                // calculateProjectSize catches Exception itself, so one failing project does not
                // stop the loop.
                calculateProjectSize(projectName);
                long executionTimeMillis = System.currentTimeMillis() - start;
                // sleep only if there are more projects to process
                if (totalCount < eligibleProjects.size()) {
                    // The pause scales with the last project's run time: 3000 ms with factor 2
                    // gives a 1500 ms sleep, and with factor 1 a 3000 ms sleep.
                    long sleepIntervalMillis = executionTimeMillis / executionDelayFactor;
                    log.debug("Finish calculation of binary storage for project {}. It took {} seconds. " +
                                    "Next calculation will start after {} seconds",
                            projectName,
                            String.format("%.1f", executionTimeMillis / 1000.0),
                            String.format("%.1f", sleepIntervalMillis / 1000.0));
                    TimeUnit.MILLISECONDS.sleep(sleepIntervalMillis);
                } else {
                    log.debug("Finish last calculation of binary storage for project {}. It took {} seconds.",
                            projectName, String.format("%.1f", executionTimeMillis / 1000.0));
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that sleep cleared, so the next iteration's
                // isInterrupted check skips all remaining projects; the current project was
                // already stored and is still counted.
                Thread.currentThread().interrupt();
            }
            processedCount++;
        }
        if (!skippedProjects.isEmpty()) {
            log.warn("Size calculation of project {} bypassed due to interruption",
                    String.join(", ", skippedProjects));
        }
        log.info("Completed binary storage calculation for {} projects. It took {} seconds",
                processedCount, String.format("%.1f", (System.currentTimeMillis() - startTime) / 1000.0));
        // Counts projects attempted in this run, including those stored as failures, but not those
        // skipped after an interrupt.
        return processedCount;
    }

    @Override
    public int cleanup(long timestamp) {
        // Returns the number of project entries the cache service removed; eligibility is not
        // checked here.
        return storageCacheService.removeOlderThan(ENTITY_TYPE_PROJECT, timestamp);
    }

    @Nullable
    private Set<String> filterProjects() {
        try {
            StorageSummaryInfo summaryInfo = storageSummaryService.getLocalCache();
            Map<String, Long> projectsTotalFilesCount = summaryInfo.getProjectsTotalFilesCount();
            // peek runs peekProject on every entry before filtering, so projects that fail a limit
            // get a failure entry written while the set is built; the two filters then repeat the
            // same tests to exclude them.
            return projectsTotalFilesCount.entrySet().stream()
                    .peek(this::peekProject)
                    .filter(entry -> this.withinLimit.test(entry.getValue()))
                    .filter(entry -> this.eligibleProjectName.test(entry.getKey()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        } catch (CacheUnAvailableException e) {
            log.warn("Failed to retrieve storage summary info", e);
            // A null return lets the caller tell a missing summary apart from a summary with no
            // eligible projects.
            return null;
        }
    }

    private void deleteRemovedProjectsFromCache(Set<String> projects, long runStart) {
        Optional<List<StorageCacheService.StorageCacheEntry<ProjectSizeEntry>>> cachedProjects = storageCacheService.get(ENTITY_TYPE_PROJECT, ProjectSizeEntry.class);
        cachedProjects.ifPresent(cacheEntries -> {
            // A cached project is removed only when both conditions hold: its entry is older than
            // runStart and it is not in the eligible set, for example a project that no longer
            // appears in the summary.
            Set<String> projectsToRemove = cacheEntries.stream()
                    // the failures that filterProjects stored in this run stay
                    .filter(entry -> entry.calculationTimestamp() < runStart)
                    .map(StorageCacheService.StorageCacheEntry::key)
                    .filter(projectKey -> !projects.contains(projectKey))
                    .collect(Collectors.toSet());
            if (!projectsToRemove.isEmpty()) {
                log.debug("Removing {} cached projects as they're no longer eligible: {}",
                        projectsToRemove.size(), projectsToRemove);
                storageCacheService.remove(ENTITY_TYPE_PROJECT, projectsToRemove);
            }
        });

    }

    /**
     * Store to cache if constraints fail
     */
    private void peekProject(Map.Entry<String, Long> entry) {
        // The artifact check comes first and returns, so a project named "default" that is also
        // over the limit is stored with the artifact-limit status only.
        if (!withinLimit.test(entry.getValue())) {
            String message = String.format("Skipping project %s with %,d artifacts (exceeds max of %,d)",
                    entry.getKey(), entry.getValue(), maxArtifacts);
            log.info(message);
            storeSafely(entry.getKey(), ProjectSizeEntry.failure(CalcStatus.PROJECT_ERROR_NUM_OF_ARTIFACTS_IN_REPO_EXCEEDED));
            return;
        }
        if (!eligibleProjectName.test(entry.getKey())) {
            String message = String.format("Skipping project %s (ineligible name: %s)",
                    entry.getKey(), "default");
            log.info(message);
            storeSafely(entry.getKey(), ProjectSizeEntry.failure(CalcStatus.PROJECT_ERROR_INELIGIBLE_NAME));
        }
    }

    private void calculateProjectSize(String projectName) {
        // res is set on each return path and in catch, so the finally block stores whichever
        // outcome was reached; it stays null only if a Throwable other than Exception escapes.
        ProjectSizeEntry res = null;
        try {
            Set<String> repos = projectsService.getProjectRepositoriesKeys(projectName, false);
            // Filtering happens before both checks, so the count compared with maxRepos includes
            // only repositories that survive filterRepos.
            repos = filterRepos(repos);

            if (repos.isEmpty()) {
                String message = String.format("No repositories found for project %s", projectName);
                log.debug(message);
                res = ProjectSizeEntry.failure(CalcStatus.PROJECT_ERROR_NO_REPOS);
                return;
            }
            // max repositories overflow check
            if (repos.size() > maxRepos) {
                // Example with maxRepos 50: 50 repositories are summed, while 51 are stored as
                // PROJECT_ERROR_NUM_OF_REPOS_EXCEEDED without any size query.
                String message = String.format("Number of repositories %,d exceeds max of %,d for project %s",
                        repos.size(), maxRepos, projectName);
                log.info(message);
                res = ProjectSizeEntry.failure(CalcStatus.PROJECT_ERROR_NUM_OF_REPOS_EXCEEDED);
                return;
            }
            // A single NodesDao call covers the whole filtered repository set.
            long binarySize = nodesDao.getReposBinarySize(repos);
            log.info("Calculated binary storage size for project {}: {} bytes",
                    projectName, binarySize);
            res = ProjectSizeEntry.success(binarySize);
        } catch (Exception e) {
            log.error("Error calculating binary storage size for project {}: {}",
                    projectName, e.getMessage(), e);
            res = ProjectSizeEntry.failure(CalcStatus.SERVER_ERROR);
        } finally {
            storeSafely(projectName, res);
        }
    }

    @NonNull
    private Set<String> filterRepos(@NonNull Set<String> repoKeys) {
        // Keys without a repository config are dropped, and only configs where isReal() is true
        // and the type is not REMOTE are kept; an empty result is stored by calculateProjectSize
        // as PROJECT_ERROR_NO_REPOS.
        return repoKeys.stream()
                .map(repositoryService::getRepoConfigByKey)
                .filter(Objects::nonNull)
                .filter(repoConfig -> repoConfig.isReal() && repoConfig.getRepoType() != RepoDetailsType.REMOTE)
                .map(RepoConfig::getKey)
                .collect(Collectors.toSet());
    }

    private void storeSafely(@NonNull String projectName, ProjectSizeEntry newValue) {
        // A null value is logged and never written, so this path adds no null entries to the
        // cache.
        if (newValue == null) {
            log.error("Cannot store null binary storage size for project {}", projectName);
            return;
        }
        try {
            // putConditionally receives the overwrite rule as a predicate over the existing stored
            // entity; any exception is logged and swallowed, so neither the stream peek nor the
            // main loop is cut short.
            storageCacheService.putConditionally(ENTITY_TYPE_PROJECT, projectName, newValue, overwriteExisting(projectName, newValue));
        } catch (Exception e) {
            log.error("Failed to store binary storage size for project {}: {}",
                    projectName, e.getMessage(), e);
        }
    }

    @NonNull
    private Predicate<@NonNull StorageDbCacheEntity> overwriteExisting(@NonNull String projectName, ProjectSizeEntry newValue) {
        // Only SERVER_ERROR values are restricted, and any other new status always replaces the
        // existing entry. A SERVER_ERROR replaces an existing SERVER_ERROR or an entry whose JSON
        // cannot be parsed, but it keeps an earlier SUCCESS or project-limit failure, so a passing
        // error does not hide the last good size.
        return existing -> {
            if (newValue.status() == ProjectSizeEntry.CalcStatus.SERVER_ERROR) {
                try {
                    ProjectSizeEntry existingEntry = mapper.readValue(existing.value(),
                            ProjectSizeEntry.class);
                    // overwrite when previous existing value is also a server error
                    if (existingEntry.status() == ProjectSizeEntry.CalcStatus.SERVER_ERROR) {
                        return true;
                    }
                    log.trace("Existing value {} of project {} won't be overwritten with server error",
                            existing.value(), projectName);
                } catch (JsonProcessingException e) {
                    log.warn("Unparsable existing project size entry of project {} will be overwritten: {}",
                            projectName, e.getMessage());
                    return true;
                }
                // The existing entry parsed and is not a server error, so it is kept.
                return false;
            }
            return true;
        };
    }
}
