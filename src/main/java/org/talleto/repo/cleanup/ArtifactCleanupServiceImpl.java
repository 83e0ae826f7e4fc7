/*
 * Deletes, once an hour, cached files of remote repositories that went unused for longer than each
 * repository's cleanup period. init schedules the job class chosen by ArtifactCleanupJobSelector
 * and destroy cancels that same class, so both rely on the selector giving the same answer. The
 * job calls clean, which walks the remote repository configs, computes a cutoff time per
 * repository and hands it to cleanCache. cleanCache finds the matching files with a VFS query and
 * undeploys them one by one, counting only the deletions that succeeded.
 */
package org.talleto.repo.cleanup;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.config.CentralConfigKey;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.ArtifactCleanupJobSelector;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.search.VfsBoolType;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsDateFieldName;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;

/**
 * Deletes, hourly, the files of each remote repository's cache that were not used for longer than
 * the repository's unused artifacts cleanup period (in hours; 0 keeps them). A file was last used
 * when it was last downloaded, or, never downloaded, when it was created.
 */
@Slf4j
@Service
@Reloadable(beanClass = InternalArtifactCleanupService.class, initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class ArtifactCleanupServiceImpl implements InternalArtifactCleanupService {

    private static final long CLEANUP_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final InternalRepositoryService repositoryService;
    private final VfsQueryService vfsQueryService;
    private final TaskService taskService;

    public ArtifactCleanupServiceImpl(InternalRepositoryService repositoryService, VfsQueryService vfsQueryService,
            TaskService taskService) {
        this.repositoryService = repositoryService;
        this.vfsQueryService = vfsQueryService;
        this.taskService = taskService;
    }

    @Override
    public void init() {
        // The one-hour value is passed for both timing arguments of the repeating task.
        taskService.startTask(TaskUtils.createRepeatingTask(ArtifactCleanupJobSelector.getArtifactCleanupJobClass(),
                CLEANUP_INTERVAL_MILLIS, CLEANUP_INTERVAL_MILLIS), false);
    }

    @Override
    public void destroy() {
        taskService.cancelTasks(ArtifactCleanupJobSelector.getArtifactCleanupJobClass(), true);
    }

    @Override
    public void clean() {
        for (RemoteRepoConfig repoConfig : repositoryService.getRemoteRepoConfigs()) {
            int periodHours = repoConfig.getRepoTypeConfig().getUnusedArtifactsCleanupPeriodHours();
            LocalCacheRepo cache = repositoryService.remoteRepositoryByKey(repoConfig.getKey()).getLocalCacheRepo();
            // A period of 0 or less skips the repository, and so does a remote repository without
            // a local cache; e.g. 24 hours at now = T gives a cutoff of T minus 86,400,000 ms, so
            // only files last used more than a day ago are deleted.
            if (periodHours > 0 && cache != null) {
                log.info("Cleaned {} unused cached files of remote repository {}", cleanCache(cache.getKey(),
                        System.currentTimeMillis() - TimeUnit.HOURS.toMillis(periodHours)), repoConfig.getKey());
            }
        }
    }

    private long cleanCache(String cacheKey, long unusedSince) {
        String lastDownloaded = VfsDateFieldName.LAST_DOWNLOADED.getPropName();
        // A file matches when its last-downloaded time is before the cutoff, or, through the
        // group, when it has no last-downloaded value and was created before the cutoff.
        VfsQuery query = vfsQueryService.createQuery()
                .expectedResult(VfsQueryResultType.FILE)
                .setSingleRepoKey(cacheKey)
                .prop(lastDownloaded).comp(VfsComparatorType.LOWER_THAN).val(unusedSince)
                .nextBool(VfsBoolType.OR)
                .startGroup()
                .prop(lastDownloaded).comp(VfsComparatorType.NONE)
                .prop(VfsDateFieldName.CREATED.getPropName()).comp(VfsComparatorType.LOWER_THAN).val(unusedSince)
                .endGroup();
        long deleted = 0;
        // Long.MAX_VALUE sets no practical cap on the rows, so one run handles every match in the
        // cache.
        for (VfsQueryRow row : query.execute(Long.MAX_VALUE).getAllRows()) {
            BasicStatusHolder status = repositoryService.undeploy(row.getItem().getRepoPath());
            // A failed undeploy is logged and not counted, and the loop goes on to the next file;
            // the returned count is the number clean logs.
            if (status.hasErrors()) {
                log.warn("Could not delete unused cached file {}: {}", row.getItem().getRepoPath(), status.getStatusMsg());
            } else {
                deleted++;
            }
        }
        return deleted;
    }
}
