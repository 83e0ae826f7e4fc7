package org.talleto.queue.model;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.Data;
import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.talleto.event.queue.QueueEventException;
import org.talleto.queue.QueueEventImpl;

/**
 * class to hold events and run job.
 * since we might get a failure in the events we need to hold the events in order to know what recored failed
 *
 */
@Slf4j
@Data
public class PersistentQueueGroupContext {
    /**
     * Exposes the List methods directly on the context, so events are added and read as if it were
     * the list.
     */
    @Delegate
    private final List<QueueEventImpl> events = new ArrayList<>();
    private String uniqKey;
    /**
     * Must be set before getResult is called; waitForJob dereferences it.
     */
    private Future<Optional<Exception>> futureException;

    public PersistentQueueGroupContext(final String uniqKey) {
        this.uniqKey = uniqKey;
    }

    /**
     * handle the running job result. return success/failure lock and optionally errorRecord and isOmitError
     *
     * @return populated job result object for later handling
     */
    public PersistentQueueRunningResult getResult() {
        // Blocks until the job's future completes.
        Exception exception = waitForJob();
        if (exception == null) {
            return PersistentQueueRunningResult.success();
        }
        log.error("Exception in job {}, msg: {}", uniqKey, exception.getMessage(), exception);
        if (exception instanceof QueueEventException qee) {
            // The marker is the failing event's id, or its original event's id when one exists, so
            // the failure is recorded against the source event.
            QueueEventImpl failedQueueEvent = (QueueEventImpl) qee.getFailedEvent();
            // if OriginalEvent is not null, use it's marker, otherwise use current event marker
            long marker = !Objects.isNull(failedQueueEvent.getOriginalEvent()) ? failedQueueEvent.getOriginalEvent().getEventId() :
                    failedQueueEvent.getEventId();
            return PersistentQueueRunningResult.failure(marker, qee.toString(), qee.isOmitError());
        }
        // Without a failed event the marker is -1 and the error is never omitted.
        return PersistentQueueRunningResult.failure(-1L, exception.toString(), false);
    }

    @Nullable
    private Exception waitForJob() {
        try {
            Optional<Exception> exception = this.futureException.get();
            return exception.orElse(null);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and reports the interruption as a job failure.
            Thread.currentThread().interrupt();
            return ie;
        } catch (ExecutionException ee) {
            // Exceptions thrown inside the job arrive wrapped here, so they take the -1 marker
            // path rather than the QueueEventException one.
            return ee;
        }
    }

}
