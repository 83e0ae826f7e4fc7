/*
 * Schedules and performs the cleanup of expired HuggingFace upload files. When the context is
 * created, a repeating task for the cleanup job is started at a configured interval. Each run
 * calls clean, which logs how long doCleanup took. doCleanup runs an AQL query for files whose
 * hf_last_updated property is older than one day. It deletes a result only if the file sits
 * directly in an _uploads folder of an existing HuggingFaceML repository.
 */
package org.talleto.repo.cleanup;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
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
public class MlModelUploadsFolderCleanupServiceImpl implements ContextCreationListener {

    /**
     * The query compares this property's value against a cutoff in epoch milliseconds.
     */
    private static final String LAST_UPDATED_ATTRIBUTE = "hf_last_updated";
    // Represents the path that ends with _uploads dirs by hugging face local repositories
    private static final String TEMP_UPLOADS_DIR = "_uploads";

    private final TaskService taskService;
    private final AqlService aqlService;
    private final InternalRepositoryService repositoryService;

    @Autowired
    public MlModelUploadsFolderCleanupServiceImpl(
            AqlService aqlService,
            InternalRepositoryService repositoryService,
            TaskService taskService) {
        this.taskService = taskService;
        this.aqlService = aqlService;
        this.repositoryService = repositoryService;
    }

    @Override
    public void onContextCreated() {
        // The configured interval is in seconds and is converted to milliseconds, so 3600 becomes
        // 3,600,000.
        Task mlModelUploadsTmpFolderCleanupTask = TaskUtils.createRepeatingTask(MlModelUploadsFolderCleanupJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.huggingFaceCleanupUploadsTmpFolderJobSecs.getLong()),
                0);
        taskService.startTask(mlModelUploadsTmpFolderCleanupTask, false);
    }

    public void clean() {
        long startTime = System.currentTimeMillis();
        log.info("Starting HuggingFace local repos _uploads folder cleanup");
        doCleanup();
        log.info("HuggingFace _uploads dirs cleanup finished, time took: {} millis", System.currentTimeMillis() - startTime);
    }

    void doCleanup() {
        // All matching items are loaded into memory before any of them is deleted.
        List<AqlItem> expiredFilesForDelete = aqlService.executeQueryEager(expiredFiles()).getResults();
        for (AqlItem aqlItem : expiredFilesForDelete) {
            String repoKey = aqlItem.getRepo();
            String name = aqlItem.getName();
            String path = aqlItem.getPath();
            // Extra validation to avoid deletion of unpredicted files
            if (path.endsWith("/" + TEMP_UPLOADS_DIR)) {
                Repo repo = repositoryService.repositoryByKey(repoKey);
                // An unknown repository key gives a null repo, and a repository of another type is
                // filtered out. Both cases skip deletion.
                boolean isHuggingFaceRepo = Optional.ofNullable(repo)
                        .map(Repo::getDescriptor)
                        .map(RepoDescriptor::getType)
                        .filter(RepoType.HuggingFaceML::equals)
                        .isPresent();
                if (isHuggingFaceRepo) {
                    log.trace("Deleting HF temp file {}/{} from repo {}", path, name, repoKey);
                    // The item's full path is rebuilt by joining the folder path and the file
                    // name.
                    repositoryService.undeploy(RepoPathFactory.create(repoKey, path + "/" + name));
                }
            }
        }
    }

    private AqlApiItem expiredFiles() {
        // The cutoff is taken once per query. For example, with now = 1,000,000,000 the cutoff is
        // 1,000,000,000 − 86,400,000 = 913,600,000.
        long currentTimeMillis = System.currentTimeMillis();
        // Only repo, path and name are returned, the three fields doCleanup uses. distinct(true)
        // makes each file appear once in the results.
        return AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.type().equal(AqlItemTypeEnum.file.signature),
                        AqlApiItem.property().key().equal(LAST_UPDATED_ATTRIBUTE),
                        // Items older than a day that were not updated
                        AqlApiItem.property().value().less(currentTimeMillis - TimeUnit.DAYS.toMillis(1))
                ))
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name())
                .distinct(true);
    }
}
