/*
 * Deletes files directly inside "_uploads" folders of HuggingFace local and federated repositories
 * whose hf_last_updated property is older than the job interval. onContextCreated schedules
 * HuggingFaceUploadsFolderCleanupJob to repeat at that interval; each run calls clean, which times
 * doCleanup. doCleanup gathers the HuggingFace repository keys, streams an AQL query for expired
 * files and undeploys each match. One constant sets both the schedule interval and the age
 * threshold.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HuggingFaceUploadsFolderCleanupServiceImpl implements ContextCreationListener {

    /**
     * Its value is compared with a millisecond cutoff, so files are selected by an
     * epoch-millisecond timestamp.
     */
    private static final String LAST_UPDATED_ATTRIBUTE = "hf_last_updated";
    /**
     * Both the AQL path match and the Java endsWith check use this name. Example: "a/_uploads/b/x"
     * has the path "a/_uploads/b" and is not deleted.
     */
    private static final String TEMP_UPLOADS_DIR = "_uploads";

    private final TaskService taskService;
    private final AqlService aqlService;
    private final InternalRepositoryService repositoryService;

    @Autowired
    public HuggingFaceUploadsFolderCleanupServiceImpl(AqlService aqlService,
                                                      InternalRepositoryService repositoryService, TaskService taskService) {
        this.taskService = taskService;
        this.aqlService = aqlService;
        this.repositoryService = repositoryService;
    }

    @Override
    public void onContextCreated() {
        // Example: 3600 seconds becomes 3,600,000 ms between runs.
        Task huggingFaceUploadsTmpFolderCleanupTask = TaskUtils.createRepeatingTask(HuggingFaceUploadsFolderCleanupJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.huggingFaceCleanupUploadsTmpFolderJobSecs.getLong()), 0);
        taskService.startTask(huggingFaceUploadsTmpFolderCleanupTask, false);
    }

    public void clean() {
        long startTime = System.currentTimeMillis();
        log.info("Starting HuggingFace local repos _uploads folder cleanup");
        doCleanup();
        log.info("HuggingFace _uploads dirs cleanup finished, time took: {} millis", System.currentTimeMillis() - startTime);
    }

    void doCleanup() {
        final Set<String> hfRepoKeys = repositoryService.getLocalAndFederatedRepoConfigsExcludingInfoRepos().stream()
                .filter(config -> config.getPackageType() == RepoType.HuggingFaceML)
                .map(RepoConfig::getKey)
                .collect(Collectors.toSet());

        final long cleanupPeriodMillis = TimeUnit.SECONDS.toMillis(ConstantValues.huggingFaceCleanupUploadsTmpFolderJobSecs.getLong());

        // try-with-resources closes the lazy result even when undeploy throws; rows are streamed
        // one at a time, not loaded all at once.
        try (AqlLazyResult<AqlItem> lazyResult = aqlService.executeQueryLazy(expiredFiles(cleanupPeriodMillis))) {
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer = new AqlLazyObjectResultStreamer<>(lazyResult, FileInfoItemRow.class);

            FileInfoItemRow row;
            while ((row = streamer.getRow()) != null) {
                String repoKey = row.getRepo();
                String name = row.getName();
                String path = row.getPath();

                // The query covers all repositories, so this check limits deletion to HuggingFace
                // repositories. An "_uploads" folder in any other repository is skipped.
                if (hfRepoKeys.contains(repoKey) && path.endsWith("/" + TEMP_UPLOADS_DIR)) {
                    log.info("Deleting HF temp file {}/{} from repo {}", path, name, repoKey);
                    repositoryService.undeploy(RepoPathFactory.create(repoKey, path + "/" + name), false, true);
                }
            }

        } catch (Exception e) {
            log.warn("Failed to execute HF cleanup : {}", e.getMessage());
            log.debug("Failed to execute HF cleanup", e);
        }
    }

    private AqlApiItem expiredFiles(long cleanupPeriodMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        // Example: now 10,000,000 and a period of 3,600,000 give 6,400,000, so a file whose
        // property is 6,000,000 is selected.
        long oldestDateToKeep = currentTimeMillis - cleanupPeriodMillis;
        return AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.type().equal(AqlItemTypeEnum.file.signature),
                        AqlApiItem.property().key().equal(LAST_UPDATED_ATTRIBUTE),
                        AqlApiItem.path().matches("*/" + TEMP_UPLOADS_DIR),
                        AqlApiItem.property().value().less(oldestDateToKeep)
                ))
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name())
                .distinct(true);
    }

}
