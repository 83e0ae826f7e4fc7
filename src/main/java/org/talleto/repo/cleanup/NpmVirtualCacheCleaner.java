/*
 * Deletes expired cached files from npm virtual repositories in two passes. The non-audit pass
 * covers items outside ".security" and the audit pass covers items under it, each with its own TTL
 * setting. Each pass queries at most a batch-size number of files modified at or before now minus
 * the TTL and undeploys them. It repeats until a query returns nothing or an undeploy fails.
 * Undeployed files drop out of the next query, so re-running the same query walks through the
 * whole expired set. CleanupStatus carries the done flag, the deleted count and any errors across
 * batches.
 */
package org.talleto.repo.cleanup;

import com.google.common.annotations.VisibleForTesting;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryResult;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NpmVirtualCacheCleaner implements VirtualCacheCleaner {

    static final String NPM_AUDIT_CACHE_FOLDER = ".security";

    private final RepositoryService repoService;
    private final VfsQueryService vfsQueryService;

    @Autowired
    public NpmVirtualCacheCleaner(RepositoryService repoService, VfsQueryService vfsQueryService) {
        this.vfsQueryService = vfsQueryService;
        this.repoService = repoService;
    }

    @Override
    public long cleanCache(VirtualRepoConfig repoConfig) {
        // Non-audit items are cleaned first and audit items second. The two counts are summed, so
        // the total says nothing about which pass failed.
        long noAuditdeleted = cleanupNonAuditCache(repoConfig);
        log.info("cleaned {} non-audit cached files from repo {}", noAuditdeleted, repoConfig.getKey());
        long auditDeleted = cleanupAuditCache(repoConfig);
        log.info("cleaned {} audit cached files from repo {}", auditDeleted, repoConfig.getKey());
        return noAuditdeleted + auditDeleted;
    }

    @Override
    public boolean shouldRun(VirtualRepoConfig repoConfig) {
        // Only npm virtual repositories are handled, whatever their other settings.
        return RepoType.Npm.equals(repoConfig.getPackageType());
    }

    @VisibleForTesting
    long cleanupNonAuditCache(VirtualRepoConfig repoConfig) {
        return cleanup(repoConfig, CleanupScope.NON_AUDIT, ConstantValues.npmVirtualCacheNonAuditItemTtlSeconds.getInt());
    }

    @VisibleForTesting
    long cleanupAuditCache(VirtualRepoConfig repoConfig) {
        return cleanup(repoConfig, CleanupScope.AUDIT, ConstantValues.npmVirtualCacheItemTtlSeconds.getInt());
    }

    /**
     * Loops batch by batch. cleanupBatch sets done on an empty result and also on the first
     * undeploy error. The hasErrors check exists to log the error count and the last message
     * before stopping.
     */
    private long cleanup(VirtualRepoConfig repoConfig, CleanupScope scope, int expiryTimeInSeconds) {
        log.info("cleaning up npm virtual {} cache from repo {} ", scope.label, repoConfig.getKey());
        long batchSize = ConstantValues.npmVirtualCacheCleanupBatchSize.getLong();
        CleanupStatus cleanupStatus = new CleanupStatus();
        while (!cleanupStatus.isDone()) {
            cleanupBatch(cleanupStatus, batchSize, repoConfig, scope, expiryTimeInSeconds);
            if (cleanupStatus.hasErrors()) {
                log.error("Failed to cleanup npm {} cache of {} {} with {} errors. Aborting...", scope.label, repoConfig.getKey(), cleanupStatus.getLastError().getMessage(), cleanupStatus.getErrors()
                        .size());
                break;
            }
        }
        return cleanupStatus.deletedCount;
    }

    private void cleanupBatch(CleanupStatus status, long batchSize, RepoConfig repoConfig, CleanupScope scope, int expiryTimeInSeconds) {
        // The cutoff is recomputed for every batch. With a TTL of 3600 s, a batch started at 12:00
        // targets files modified at or before 11:00.
        long expiryTime = new DateTime().minusSeconds(expiryTimeInSeconds).getMillis();
        VfsQuery query = vfsQueryService.createQuery()
                .expectedResult(VfsQueryResultType.FILE)
                .setSingleRepoKey(repoConfig.getKey());
        query = applyScope(query, scope);
        query = query.prop("modified")
                .comp(VfsComparatorType.LOWER_THAN_EQUAL)
                .val(expiryTime);

        // Caps the result at batchSize rows, so one batch never loads the whole expired set.
        VfsQueryResult queryResult = query.execute(batchSize);
        // No rows left means the scope is fully cleaned.
        if (queryResult.getCount() <= 0) {
            status.setDone(true);
            return;
        }
        for (VfsQueryRow result : queryResult.getAllRows()) {
            // The first failed undeploy merges its errors, marks the pass done and skips the
            // remaining rows of the batch.
            BasicStatusHolder undeployStatus = repoService.undeploy(result.getItem().getRepoPath());
            if (undeployStatus.hasErrors()) {
                log.error("Failed to undeploy virtual cache item {}", result.getItem().getRepoPath());
                status.merge(undeployStatus);
                status.setDone(true);
                return;
            } else {
                status.increaseDeleted();
            }
        }
    }

    /**
     * AUDIT keeps only paths under ".security/". NON_AUDIT excludes every item whose node_path
     * contains ".security", so items in that folder are left to the audit pass.
     */
    private VfsQuery applyScope(VfsQuery query, CleanupScope scope) {
        return switch (scope) {
            case AUDIT ->  query.addPathFilter(NPM_AUDIT_CACHE_FOLDER + "/**");
            case NON_AUDIT ->  query.prop("node_path").comp(VfsComparatorType.NOT_CONTAINS).val("*" + NPM_AUDIT_CACHE_FOLDER + "*");
        };
    }

    private enum CleanupScope {
        AUDIT("audit"),
        NON_AUDIT("non-audit");

        private final String label;

        CleanupScope(String label) {
            this.label = label;
        }
    }

    /**
     * Extends BasicStatusHolder so undeploy errors can be merged in. The cleanup method reads
     * deletedCount directly.
     */
    static class CleanupStatus extends BasicStatusHolder {
        @Setter
        private boolean isDone = false;
        private long deletedCount = 0;

        void increaseDeleted() {
            this.deletedCount++;
        }

        public boolean isDone() {
            return isDone;
        }
    }
}
