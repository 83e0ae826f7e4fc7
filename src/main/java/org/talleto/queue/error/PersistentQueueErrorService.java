package org.talleto.queue.error;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.talleto.queue.model.PersistentQueueRunningContext;
import org.talleto.queue.register.RepoAndCursor;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.springframework.transaction.annotation.Transactional;

public interface PersistentQueueErrorService {
    /**
     * Per-queue methods key rows by queue name and event category. When error support is disabled
     * they return 0 or empty, or do nothing.
     */
    int getErrorCount(PersistentQueue queue);

    @Nonnull
    List<EventAndErrorInfo> getErrors(PersistentQueue queue);

    // takes a list of errors and process the failed items
    // updates the error table with the failed items
    // remove items that were previously in the error table but were not in the failed list, meaning that they were processed successfully
    void processErrors(PersistentQueue queue, PersistentQueueRunningContext runningResult);

    // delete all the errors of the event type matching the queue configuration
    void deleteErrors(PersistentQueue queue);

    // delete the provided error IDs
    @Transactional
    void deleteErrors(Collection<Long> errorIds);

    /**
     * Distinct repo and cursor pairs that currently have stored errors.
     */
    @Nonnull
    Set<RepoAndCursor> getErroneousQueues();

    /**
     * Rewrites each stored error of the queue in its reset form.
     */
    void triggerRecovery(PersistentQueue queue);
}
