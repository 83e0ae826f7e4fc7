/*
 * Scans the node table one id window per run and hands the returned folder nodes to the folder
 * pruning service. A cursor stored in the configs service holds the next start node id, so each
 * run resumes where the last one stopped and wraps back to 1 once it passes the last node id. init
 * caches the window sizes and schedules the cron job; scanEmptyFolders is the per-run entry. init
 * must run first: until then the size fields are 0, and a max queue size of 0 makes every run
 * skip. Counters are recorded only when a meter registry was injected.
 */
package org.talleto.repo.cleanup;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.cron.CronUtils;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.fs.dao.NodesDao;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.system.load.event.SystemLoadState;
import org.talleto.system.load.monitor.SystemLoadProvider;
import org.jfrog.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Reloadable(beanClass = EmptyFolderScanService.class, initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class EmptyFolderScanServiceImpl implements EmptyFolderScanService {

    // Supplies both the highest node id, used as the end of a pass, and the folder batches for
    // each window.
    private final NodesDao nodesDao;

    private final FolderPruningService folderPruningService;

    private final SystemLoadProvider systemLoadProvider;

    private final TaskService taskService;

    private final ConfigsService configsService;

    private final MeterRegistry meterRegistry;

    // A run is skipped when the pruning queue holds this many entries or more; read once in init.
    private int maxQueueSize;

    // Width of the node-id window per run, and the step the cursor advances when a window returns
    // no folders.
    private int batchSize;

    // Passed to the DAO as a cap on returned folders; a result smaller than this means the whole
    // window was covered.
    private int limit;

    // The meter registry is optional and may be null, so each metric method checks for it before
    // recording.
    public EmptyFolderScanServiceImpl(
            @Autowired NodesDao nodesDao,
            @Autowired FolderPruningService folderPruningService,
            @Autowired SystemLoadProvider systemLoadProvider,
            @Autowired TaskService taskService,
            @Autowired ConfigsService configsService,
            @Autowired(required = false) MeterRegistry meterRegistry) {
        this.nodesDao = nodesDao;
        this.folderPruningService = folderPruningService;
        this.systemLoadProvider = systemLoadProvider;
        this.taskService = taskService;
        this.configsService = configsService;
        this.meterRegistry = meterRegistry;
    }

    // The three sizes are cached in fields here, so later constant changes are not picked up by
    // the scan. The job is scheduled only when scanning is enabled and the generated cron
    // expression is non-blank and valid; otherwise nothing is scheduled and the reason is logged.
    @Override
    public void init() {
        maxQueueSize = ConstantValues.folderPruningMaxQueueSize.getInt();
        batchSize = ConstantValues.emptyFolderScanBatchSize.getInt();
        limit = ConstantValues.emptyFolderScanBatchLimit.getInt();
        if (ConstantValues.emptyFolderScanEnabled.getBoolean()) {
            String quartzExpression = EmptyFolderScanJob.buildRandomQuartzExp();
            if (!StringUtils.isBlank(quartzExpression) && CronUtils.isValid(quartzExpression)) {
                Task emptyFolderScanTask = TaskUtils.createCronTask(EmptyFolderScanJob.class, quartzExpression, "Empty Folder Scan Job");
                taskService.startTask(emptyFolderScanTask, false);
                log.info("Scheduling EmptyFolderScanJob to run at '{}'", quartzExpression);
            } else {
                log.info("Cron expression {} is not valid. EmptyFolderScanJob not scheduled to run", quartzExpression);
            }
        } else {
            log.debug("Empty folder scanning is disabled, not registering job");
        }
    }

    @Override
    public void destroy() {
        taskService.cancelTasks(EmptyFolderScanJob.class, true);
    }

    // Does nothing, so the sizes cached in init stay as they were.
    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    // Each call handles at most one window. The enabled flag is checked again here because a job
    // scheduled earlier still fires if the flag is later turned off. Then an unhealthy system load
    // state or a full pruning queue ends the run before any database read.
    @Override
    @SuppressWarnings("checkstyle:hiddenField")
    public void scanEmptyFolders() {
        if (!ConstantValues.emptyFolderScanEnabled.getBoolean()) {
            log.debug("Empty folder scanning is disabled");
            return;
        }

        SystemLoadState systemLoadState = systemLoadProvider.getSystemLoadState();
        if (systemLoadState != SystemLoadState.HEALTHY) {
            log.debug("Skipping empty folder scan - system is not healthy. Current state: {}", systemLoadState);
            return;
        }

        if (isAtMaxCapacity()) {
            recordMaxCapacityMetric();
            return;
        }

        try {
            long currentStartNodeId = loadLastCheckedNodeId();
            long maxNodeId = nodesDao.findLastNodeId();
            // Start point that the cursor resets to once a full pass over all node ids is done.
            long minNodeId = 1L;

            log.debug("Starting empty folder scan from node_id: {}, max node_id: {}, batch size: {}", currentStartNodeId, maxNodeId, batchSize);

            List<Node> folderNodes = nodesDao.getTrashFoldersByNodeIdRange(currentStartNodeId, batchSize, limit);

            // Example: with batchSize 1000 and max id 2500, a start of 1 moves to 1001. A start of
            // 2001 gives 3001, which is more than 2500, so the cursor resets to 1.
            if (folderNodes.isEmpty()) {
                long nextStartNodeId = currentStartNodeId + batchSize;
                if (nextStartNodeId > maxNodeId) {
                    resetScan(maxNodeId, minNodeId);
                    return;
                }
                saveNextNodeId(nextStartNodeId);
                log.debug("No folders found in current range, advancing scan to node_id: {}", nextStartNodeId);
                return;
            }

            processFolders(folderNodes, currentStartNodeId, maxNodeId, minNodeId, batchSize, limit);

        } catch (SQLException e) {
            log.error("Database error during empty folder scan", e);
        } catch (Exception e) {
            log.error("Unexpected error during empty folder scan", e);
        }
    }

    // Each folder is pruned on its own. A not-found error is logged at trace and any other error
    // at warn, and the loop goes on either way. processedCount counts only prune calls that
    // returned normally. lastNodeId follows every node, failed ones too, so a failed folder is not
    // retried until the next pass.
    private void processFolders(List<Node> folderNodes, long currentStartNodeId, long maxNodeId,
                                long minNodeId, int batchSize, int limit) {
        int processedCount = 0;
        long lastNodeId = currentStartNodeId;

        for (Node folderNode : folderNodes) {
            try {
                RepoPath folderRepoPath = folderNode.getNodePath().toRepoPath();
                folderPruningService.prune(folderRepoPath);
                processedCount++;
            } catch (ItemNotFoundRuntimeException e) {
                log.trace("Folder not found during scan (likely deleted concurrently): {}", folderNode, e);
            } catch (Exception e) {
                log.warn("Error processing folder during empty folder scan: {}", folderNode, e);
            }
            // The last node in the list sets the resume point when the result is capped by the
            // limit. Example: last node 1450 gives a next start of 1451.
            lastNodeId = folderNode.getNodeId();
        }
        // fewer results than the limit means the whole batch range was covered, so move to its end
        if (folderNodes.size() < limit) {
            // Example: start 1001 and batchSize 1000 give 2000, so the next run starts at 2001.
            lastNodeId = currentStartNodeId + batchSize - 1;
        }
        // At or past the last node id the pass is over, and the cursor goes back to the start.
        if (lastNodeId >= maxNodeId) {
            resetScan(maxNodeId, minNodeId);
        } else {
            saveNextNodeId(lastNodeId + 1);
        }
        log.debug("Empty folder scan completed. Processed: {}, Last node_id: {}, Max node_id: {}",
                processedCount, lastNodeId, maxNodeId);
        recordProcessedCountMetric(processedCount);
    }

    private void resetScan(long maxNodeId, long minNodeId) {
        log.debug("Reached max node_id ({}), resetting scan to start from beginning", maxNodeId);
        saveNextNodeId(minNodeId);
    }

    // Returns true when the current size is at or above the cap. Example: a cap of 500 and a queue
    // of 500 skips the run.
    private boolean isAtMaxCapacity() {
        int currentQueueSize = folderPruningService.getQueueSize();
        if (currentQueueSize >= maxQueueSize) {
            log.debug("Skipping empty folder scan - pruning queue is at capacity. Current size: {}, Max size: {}",
                    currentQueueSize, maxQueueSize);
            return true;
        }
        return false;
    }

    // A missing or blank value starts from node 1. A non-numeric value makes Long.parseLong throw
    // NumberFormatException, which scanEmptyFolders catches as an unexpected error.
    private long loadLastCheckedNodeId() throws SQLException {
        String persistedNodeId = configsService.getConfig(ConfigsServiceKey.ARTIFACTORY_EMPTY_FOLDER_SCAN_START_NODE_ID);
        if (StringUtils.isNotBlank(persistedNodeId)) {
            long nodeId = Long.parseLong(persistedNodeId);
            log.debug("Loaded next node id from database: {}", nodeId);
            return nodeId;
        }
        long nodeId = 1L;
        log.debug("No persisted node id found in database, starting from min {}", nodeId);
        return nodeId;
    }

    // Overwrites the single cursor entry and passes the current time with it.
    private void saveNextNodeId(long nodeId) {
        configsService.addOrUpdateConfig(
                ConfigsServiceKey.ARTIFACTORY_EMPTY_FOLDER_SCAN_START_NODE_ID,
                String.valueOf(nodeId),
                System.currentTimeMillis());
        log.trace("Saved next node id to database: {}", nodeId);
    }

    // Micrometer returns the already registered counter for the same name, so repeated calls add
    // to one total. Runs that pruned nothing are not recorded.
    private void recordProcessedCountMetric(int processedCount) {
        if (meterRegistry != null && processedCount > 0) {
            Counter.builder("empty.folder.scan.processed.count")
                    .description("The number of folders processed during empty folder scan")
                    .register(meterRegistry)
                    .increment(processedCount);
        }
    }

    // Incremented once for each run skipped because the pruning queue was full.
    private void recordMaxCapacityMetric() {
        if (meterRegistry != null) {
            Counter.builder("empty.folder.scan.max.capacity.skipped")
                    .description("The number of times empty folder scan was skipped due to pruning queue being at max capacity")
                    .register(meterRegistry)
                    .increment();
        }
    }
}
