/*
 * Scheduled job that brings the projects service's record of repositories in line with the
 * repository keys the repository service currently holds. Each run collects every repo key,
 * normalises cache repo keys, and hands the set to syncProjectResources under the REPO resource
 * type.
 */
package org.talleto.projects.job;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.projects.ProjectsService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.util.RepoPathUtils;
import org.jfrog.access.common.ResourceType;
import org.quartz.JobExecutionContext;

@JobCommand(jobName = JobName.SYNC_REPOSITORIES_WITH_ACCESS, singleton = true, allowedAffinity = false,
        description = "Sync repositories with Access", schedulerUser = TaskUser.SYSTEM, manualUser = TaskUser.SYSTEM)
@Slf4j
public class SyncRepositoriesWithAccessJob extends QuartzCommand {

    /**
     * Both services are resolved once, when the job instance is constructed, and are then reused
     * on every run.
     */
    private final ProjectsService projectsService = ContextHelper.get().beanForType(ProjectsService.class);
    private final RepositoryService repositoryService = ContextHelper.get().beanForType(RepositoryService.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        log.debug("Starting synchronization of repositories with Access");

        // get all repos - remove the -cache suffix from cache repos
        Set<String> allRepoKeys = repositoryService.getAllRepoKeys();
        // Collecting into a set merges duplicates: if "x-cache" and "x" both exist, they become
        // the single entry "x".
        allRepoKeys = allRepoKeys.stream().map(RepoPathUtils::removeDashCache).collect(Collectors.toSet());

        // sync repos with Access
        projectsService.syncProjectResources(ResourceType.REPO, allRepoKeys);
        log.debug("Finished synchronization of repositories with Access");
    }
}
