/*
 * On context readiness, hands one task to the executor. That task loads every stored virtual/child
 * pair from the DAO and retries the cleanup for each pair under the system identity. A pair whose
 * retry reports done has its row deleted. A retry that returns false or throws keeps the row.
 */
package org.talleto.federation.jfbus;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.security.SecurityService;
import org.talleto.federation.DeferredDanglingRefCleanupDao;
import org.talleto.federation.FederatedRepoService;
import org.talleto.schedule.ArtifactoryExecutorService;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.spring.ContextReadinessListener;
import org.springframework.stereotype.Service;

/**
 * {@link ContextReadinessListener} that replays persisted deferred dangling ref rows on startup.
 * <p>
 * Runs on a background thread after context readiness so it does not block startup.
 * Failures leave the row in the DB for retry on the next startup.
 * </p>
 */
@Slf4j
@Service
@ConditionalOnProperty(value = "artifactory.virtual.repo.federation.enabled", havingValue = "true")
@RequiredArgsConstructor
public class DeferredDanglingRefReplayService implements ContextReadinessListener {

    private final FederatedRepoService federatedRepoService;
    private final DeferredDanglingRefCleanupDao danglingRefCleanupDao;
    private final SecurityService securityService;
    private final ArtifactoryExecutorService executorService;

    @Override
    public void onContextReady() {
        // Only submits the task, so onContextReady returns before any row is read.
        executorService.execute(this::replayPendingRows);
    }

    private void replayPendingRows() {
        List<DeferredDanglingRefCleanupDao.DeferredDanglingRefEntry> pending;
        try {
            pending = danglingRefCleanupDao.findAll();
        } catch (SQLException e) {
            log.error("Failed to load deferred dangling ref rows: {}", e.getMessage(), e);
            // Nothing is retried when the load fails; the stored rows are left untouched.
            return;
        }

        log.info("Replaying {} deferred dangling ref cleanup row(s)", pending.size());
        // Entries are replayed one at a time in list order, and the count of true results is the
        // resolved total; with 5 rows and 3 successes the summary logs resolved=3, kept=2.
        long resolved = pending.stream().filter(this::replayEntry).count();
        log.info("Deferred dangling ref replay complete: resolved={}, kept={}", resolved, pending.size() - resolved);
    }

    private boolean replayEntry(DeferredDanglingRefCleanupDao.DeferredDanglingRefEntry entry) {
        try {
            boolean done = securityService.callAsSystem(() ->
                    federatedRepoService.runDanglingRefCleanupRetry(entry.virtualRepoKey(), entry.childRepoKey()));
            // False means the cleanup is not finished yet, so the row stays.
            if (!done) {
                return false;
            }
        } catch (Exception e) {
            log.warn("Error replaying deferred dangling ref cleanup for {} in {}: {}",
                    entry.childRepoKey(), entry.virtualRepoKey(), e.getMessage());
            return false;
        }
        // The delete runs only after a successful retry. If the delete fails, the entry still
        // counts as resolved, and the row remains for the next load.
        try {
            danglingRefCleanupDao.delete(entry.virtualRepoKey(), entry.childRepoKey());
        } catch (Exception e) {
            log.warn("Cleanup succeeded but failed to delete deferred dangling ref row for {} in {}: {}",
                    entry.childRepoKey(), entry.virtualRepoKey(), e.getMessage());
        }
        return true;
    }
}
