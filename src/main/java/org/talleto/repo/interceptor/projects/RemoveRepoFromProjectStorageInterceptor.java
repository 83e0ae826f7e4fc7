/*
 * Storage interceptor that, once a repository's content has been deleted, removes that repository
 * from its current project through the projects service. Any failure is recorded as a warning on
 * the status holder (and the log) before being rethrown.
 */
package org.talleto.repo.interceptor.projects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.projects.ProjectsService;
import org.talleto.projects.exception.AccessClientStateException;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class RemoveRepoFromProjectStorageInterceptor extends StorageInterceptorAdapter {
    private final ProjectsService projectsService;

    @Override
    public void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder) {
        try {
            log.info("Repo: '{}' was deleted, removing from project", repoKey);
            projectsService.removeRepositoryFromCurrentProject(repoKey);
        } catch (AccessClientStateException e) {
            // An access-client state failure gets a message saying a sync job will handle it
            // later. Both branches rethrow after warning, so the caller still sees the failure.
            statusHolder.warn("Failed to remove repo '%s' from a project association: %s. Will be handled by SyncResourcesWithAccessJob".formatted(repoKey, e.getMessage()), e, log);
            throw e;
        } catch (Exception e) {
            statusHolder.warn("Failed to remove repo '%s' from a project association: %s".formatted(repoKey, e.getMessage()), e, log);
            throw e;
        }
    }
}
