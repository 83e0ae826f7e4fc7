/*
 * Schedules a repeating NixUploadsFolderCleanupJob once the Spring context is created, and deletes
 * files left in "_uploads" folders of Nix local and federated repositories once they are older
 * than a configured age. doCleanup collects the keys of Nix repositories. For each key it runs a
 * lazy AQL query for old files under a path ending in "/_uploads", streams the rows and undeploys
 * each file. One setting, nixCleanupUploadsTmpFolderJobSecs, sets both the task interval and the
 * age limit. A failure in one repository is logged and the loop moves on to the next key.
 */
package org.talleto.repo.cleanup;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ContextCreationListener;
import org.jfrog.common.ExceptionLogUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NixUploadsFolderCleanupServiceImpl implements ContextCreationListener {

    private static final String NAR_XZ_TEMP_UPLOADS_FOLDER = "_uploads";

    private final TaskService taskService;
    private final AqlService aqlService;
    private final InternalRepositoryService repositoryService;

    @Autowired
    public NixUploadsFolderCleanupServiceImpl(AqlService aqlService, InternalRepositoryService repositoryService, TaskService taskService) {
        this.taskService = taskService;
        this.aqlService = aqlService;
        this.repositoryService = repositoryService;
    }

    @Override
    public void onContextCreated() {
        // The interval is the seconds setting in milliseconds. For example, 3600 s gives 3,600,000
        // ms, which is also the age limit doCleanup applies.
        Task nixUploadsTmpFolderCleanupTask = TaskUtils.createRepeatingTask(NixUploadsFolderCleanupJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.nixCleanupUploadsTmpFolderJobSecs.getLong()), 0);
        taskService.startTask(nixUploadsTmpFolderCleanupTask, false);
    }

    /**
     * Times the whole doCleanup pass and logs the elapsed milliseconds.
     */
    public void clean() {
        long startTime = System.currentTimeMillis();
        log.info("Starting Nix local repos _uploads folder cleanup");

        doCleanup();

        log.info("Nix _uploads dirs cleanup finished, time took: {} millis", (System.currentTimeMillis() - startTime));
    }

    /**
     * Package-private so the pass can run without the scheduler. Only Nix repositories among the
     * local and federated configs are scanned.
     */
    void doCleanup() {
        // Same conversion as the task interval, for example 600 s becomes 600,000 ms.
        long cleanupPeriodMillis = ConstantValues.nixCleanupUploadsTmpFolderJobSecs.getLong() * 1000;
        // Collected into a Set, so a key that appears twice is processed only once.
        Set<String> nixRepoKeys = repositoryService.getLocalAndFederatedRepoConfigsExcludingInfoRepos()
                .stream()
                .filter(config -> config.getPackageType() == RepoType.Nix)
                .map(RepoConfig::getKey)
                .collect(Collectors.toSet());
        for (String repoKey : nixRepoKeys) {
            // try-with-resources closes the lazy result even when undeploy throws. The catch sits
            // inside the loop, so one broken repository does not stop the others.
            try (AqlLazyResult<AqlItem> lazyResult = aqlService.executeQueryLazy(expiredFiles(repoKey, cleanupPeriodMillis))) {
                final AqlLazyObjectResultStreamer<FileInfoItemRow> streamer =
                        new AqlLazyObjectResultStreamer<>(lazyResult, FileInfoItemRow.class);

                FileInfoItemRow row;
                // getRow returns null once the stream is exhausted, which ends the loop.
                while ((row = streamer.getRow()) != null) {
                    String name = row.getName();
                    String path = row.getPath();
                    log.info("Deleting Nix temp file {}/{} from repo {}", path, name, repoKey);
                    // Rebuilds the item's repo-relative path from its folder path and file name.
                    repositoryService.undeploy(RepoPathFactory.create(repoKey, path + "/" + name), false, true);
                }
            } catch (Exception e) {
                ExceptionLogUtils.debugOrWarn(log, "Failed to clean Nix _uploads folder in repo " + repoKey, e);
            }
        }
    }

    /**
     * Builds the AQL query for the files to delete. With now = 1,000,000 and a period of 600,000,
     * only files created strictly before 400,000 match. Only repo, path and name are fetched, and
     * distinct drops duplicate rows.
     */
    private AqlApiItem expiredFiles(String repoKey, long cleanupPeriodMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        long oldestDateToKeep = currentTimeMillis - cleanupPeriodMillis;
        return AqlApiItem.createWithEmptyResults()
                .filter(
                        AqlBase.and(AqlApiItem.repo().equal(repoKey),
                                AqlApiItem.type().equal(AqlItemTypeEnum.file.signature),
                                AqlApiItem.path().matches("*/" + NAR_XZ_TEMP_UPLOADS_FOLDER),
                                AqlApiItem.created().less(new DateTime(oldestDateToKeep))
                        )
                )
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name())
                .distinct(true);
    }
}
