/*
 * Runs as a scheduled or manual Quartz command that walks a remote repository's upstream listing
 * and pulls into the cache each file it lacks or holds stale. onExecute resolves the repository
 * from the task's key, refuses anything that is not an HTTP remote with a cache, and starts the
 * recursive walk at the repository's URL. replicate descends into folder entries depth-first. For
 * each file it gets the remote's resource info, compares it with the cache through
 * isCachedUnchanged, and fetches the file by opening and closing its resource stream. The fetched
 * counts are summed up the recursion and logged once.
 */
package org.talleto.repo.replication;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.cleanup.ArtifactCleanupJob;
import org.talleto.repo.remote.browse.RemoteItem;
import org.talleto.repo.service.ImportJob;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;

/**
 * Replicates a remote repository (task attribute "repoKey") from its upstream. This variant may
 * not run beside the artifact cleanup job.
 * <p>
 * The upstream's folders are listed as the GAVC search lists them; each file that the cache lacks,
 * or holds with another size or stored before the upstream's last change, is fetched through the
 * repository's remote download.
 */
@JobCommand(
        manualUser = TaskUser.CURRENT,
        schedulerUser = TaskUser.SYSTEM,
        jobName = JobName.REMOTE_REPLICATION,
        keyAttributes = {"repoKey"},
        commandsToStop = {
                @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ArtifactCleanupJob.class, strategy = StopStrategy.IMPOSSIBLE)
        })
@Slf4j
public class RemoteReplicationJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        // String.valueOf turns an absent attribute into the text "null", which is then looked up
        // like any other key.
        Object repoKey = getActiveTask().getAttribute("repoKey");
        InternalRepositoryService repositoryService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        // The pattern binds remote only for an HttpRepo. Other remote kinds, unknown keys and
        // remotes without a local cache all end in the same failure, because replication compares
        // against and fills that cache.
        if (!(repositoryService.remoteRepositoryByKey(String.valueOf(repoKey)) instanceof HttpRepo remote)
                || remote.getLocalCacheRepo() == null) {
            throw new JobExecutionException("No remote repository with a cache of key '" + repoKey + "' to replicate");
        }
        try {
            // The logged number is the total returned by the whole recursive walk from the
            // upstream root URL.
            log.info("Replicated {} files of remote repository {}", replicate(repositoryService, remote, remote.getUrl()), repoKey);
        } catch (IOException | RepoRejectException e) {
            throw new JobExecutionException("Could not replicate remote repository " + repoKey + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the files fetched from the folder and below it
     */
    private long replicate(InternalRepositoryService repositoryService, HttpRepo remote, String folderUrl)
            throws IOException, RepoRejectException {
        long fetched = 0;
        // A folder entry recurses with its own URL, so the walk is depth-first and follows the
        // upstream tree; that branch's count is added once the branch is done.
        for (RemoteItem item : remote.getChildUrls(folderUrl)) {
            if (item.isDirectory()) {
                fetched += replicate(repositoryService, remote, item.getUrl());
                continue;
            }
            // The repository path is the item URL with the upstream base removed, and
            // appendIfMissing makes sure the slash goes too. For example, base "u/r" and item
            // "u/r/a/b.jar" give the path "a/b.jar".
            RepoPath repoPath = RepoPathFactory.create(remote.getKey(),
                    StringUtils.removeStart(item.getUrl(), StringUtils.appendIfMissing(remote.getUrl(), "/")));
            DownloadRequestContext context = new DownloadRequestContext(new InternalArtifactoryRequest(repoPath), true);
            // The remote's resource info for the path decides below whether anything is fetched; a
            // resource that is not found is skipped and not counted.
            RepoResource upstream = remote.getInfo(context);
            if (upstream.isFound() && !isCachedUnchanged(remote, upstream)) {
                // Opening the stream through the service makes the remote download and store the
                // file. The handle is closed at once because only that side effect is wanted.
                repositoryService.getResourceStreamHandle(context, remote, upstream).close();
                fetched++;
            }
        }
        return fetched;
    }

    // The cached copy is looked up under the cache repository's key with the same relative path as
    // the upstream resource.
    private static boolean isCachedUnchanged(HttpRepo remote, RepoResource upstream) {
        RepoResource cached = remote.getLocalCacheRepo().getInfo(new NullRequestContext(
                RepoPathFactory.create(remote.getLocalCacheRepo().getKey(), upstream.getRepoPath().getPath())));
        // A cached copy counts as current only when it exists, has the same size, and was modified
        // no earlier than upstream. For example, upstream 100 bytes at time 2000 with a cached
        // copy of 100 bytes at 2500 is skipped; a copy at 1500, or one of 99 bytes, is fetched
        // again.
        return cached.isFound() && cached.getSize() == upstream.getSize()
                && upstream.getInfo().getLastModified() <= cached.getInfo().getLastModified();
    }
}
