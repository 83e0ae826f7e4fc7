package org.talleto.repo.remote.interceptor;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.fs.RepoResource;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;
import org.springframework.stereotype.Component;

/**
 * Remote interceptor for invalidating the cache results in {@link ReposItemsThreadLocalCacheService} for the
 * given remote repository key.
 *
 */
@Slf4j
@Component
public class ThreadLocalCacheRemoteDownloadInterceptor implements RemoteRepoInterceptor {

    @Override
    public void afterRemoteDownload(RepoResource remoteResource) throws RepoRejectException {
        // Drops this thread's cached item results for the repository, so later lookups don't
        // return results cached before the download.
        String repo = remoteResource.getRepoPath().getRepoKey();
        log.trace("Invalidate cache for " + repo);
        ReposItemsThreadLocalCacheService.invalidateCache(repo);
    }

}
