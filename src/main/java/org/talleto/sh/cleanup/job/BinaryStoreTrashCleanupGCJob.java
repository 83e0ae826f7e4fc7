/*
 * Runs as a scheduled job that garbage-collects binaries already removed from the trash. It asks
 * TrashService for the candidates marked for GC, passes each one to GCService's binary cleaner,
 * and records every outcome in one GarbageCollectorInfo that is shared by all steps. Once the loop
 * ends, the result is finalized, printed and stored. Only after that are blob infos deleted, and
 * only for candidates whose binary was actually removed.
 */
package org.talleto.sh.cleanup.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.repo.trash.TrashService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.ScheduleJobEnum;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;
import org.talleto.sh.cleanup.GCService;
import org.talleto.sh.cleanup.GarbageCollectionDatastoreService;
import org.talleto.sh.cleanup.GarbageCollectorStrategy;
import org.talleto.storage.DeletedGCCandidate;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.spring.StorageContextHelper;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stop command lists the SHA256 migration job with the PAUSE strategy, and both scheduled and
 * manual runs execute as the system user.
 */
@JobCommand(
        jobName = JobName.BINARY_STORE_TRASH_CLEANUP_GC,
        singleton = true,
        clusterSingleton = false,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        allowedAffinity = false,
        description = "Garbage Collector For Binaries Deleted From Trash",
        commandsToStop = {@StopCommand(
                strategy = StopStrategy.PAUSE,
                commandName = ScheduleJobEnum.SHA256_MIGRATION_JOB
        )}
)
public class BinaryStoreTrashCleanupGCJob extends QuartzCommand {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreTrashCleanupGCJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("BinaryStoreTrashCleanupGCJob started");
        TrashService trashService = StorageContextHelper.get().beanForType(TrashService.class);
        List<GCCandidate> gcCandidates = trashService.getTrashBinariesMarkedForGC();
        // The candidate count is recorded before any cleanup runs, so an empty list yields a
        // result with zero candidates.
        GarbageCollectorInfo gcResult = createAndInitGcResult(gcCandidates);

        GCService gcService = StorageContextHelper.get().beanForType(GCService.class);

        // A failure on one candidate does not stop the run; the loop carries on with the rest.
        final List<DeletedGCCandidate> deletedGCCandidates = runCleanup(gcService, gcCandidates, gcResult);

        // End time and status are set before printing and storing, so the stored run info is
        // complete.
        finalizeGcResult(gcResult);
        gcResult.printCollectionInfo();
        StorageContextHelper.get().beanForType(GarbageCollectionDatastoreService.class).storeGCRunInfo(gcResult);

        // This runs after the run info is stored and gets only the candidates the cleaner reported
        // as deleted.
        deleteBlobInfos(gcService, deletedGCCandidates);

        log.debug("BinaryStoreTrashCleanupGCJob finished");
    }

    private List<DeletedGCCandidate> runCleanup(GCService gcService, List<GCCandidate> gcCandidates, GarbageCollectorInfo gcResult) {
        final List<DeletedGCCandidate> deletedGCCandidates = new ArrayList<>(gcCandidates.size());

        for (GCCandidate gcCandidate : gcCandidates) {
            // Starts as false, so a candidate whose cleaner call throws is counted as not deleted.
            boolean binaryDeleted = false;
            try {
                binaryDeleted = gcService.executeBinaryCleaner(gcCandidate, gcResult);
            } catch (Exception e) {
                // Only the sha1 is logged at error level; the stack trace appears only at debug.
                log.error("Unable to execute GC action on GC candidate sha1: '{}'", gcCandidate.sha1());
                log.debug("Exception: ", e);
            }

            if (binaryDeleted) {
                deletedGCCandidates.add(new DeletedGCCandidate(gcCandidate));
            }
        }
        return deletedGCCandidates;
    }

    // The strategy name and the fail-count threshold from ConstantValues seed the result that the
    // whole run shares.
    private GarbageCollectorInfo createAndInitGcResult(List<GCCandidate> gcCandidates) {
        GarbageCollectorInfo gcResult = new GarbageCollectorInfo(
                GarbageCollectorStrategy.TRASH_BINARIES_MARKED_FOR_GC.name(),
                ConstantValues.gcFailCountThreshold.getInt());
        gcResult.setCandidatesForDeletion(gcCandidates.size());
        return gcResult;
    }

    private void finalizeGcResult(GarbageCollectorInfo gcResult) {
        gcResult.setGcEndTime(System.currentTimeMillis());
        gcResult.calcStatus();
    }

    private void deleteBlobInfos(GCService gcService, List<DeletedGCCandidate> deletedGCCandidates) {
        // Null candidates and blank sha2 values are dropped, so three deleted candidates with one
        // blank sha2 send two hashes.
        List<String> deletedBinariesSha2 = deletedGCCandidates.stream()
                .map(DeletedGCCandidate::getDeletedCandidate)
                .filter(Objects::nonNull)
                .map(GCCandidate::sha2)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        gcService.deleteBlobInfos(deletedBinariesSha2);
    }

}
