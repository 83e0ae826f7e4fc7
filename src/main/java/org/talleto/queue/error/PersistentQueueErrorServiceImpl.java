/*
 * Keeps a per-queue table of failed events, with each row keyed by the queue name as operation key
 * and by the event category mapped from the queue's cursor type. After a run, processErrors merges
 * the errors loaded earlier into the running context with the failures from this run. Rows that no
 * longer fail are deleted, rows that still fail are updated, and new failures are added unless
 * they are marked to be omitted. When an error runs out of retries, federated cursor types keep
 * the row and pause the queue as EXHAUSTED, while other types drop the row. triggerRecovery resets
 * every stored error of a queue.
 */
package org.talleto.queue.error;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.queue.QueueCursorTypeMapper;
import org.talleto.queue.QueueEventImpl;
import org.talleto.queue.model.PersistentQueueRunningContext;
import org.talleto.queue.model.PersistentQueueRunningResult;
import org.talleto.queue.register.RepoAndCursor;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;
import org.talleto.storage.db.event.error.dao.EventAndErrorInfoDao;
import org.talleto.storage.db.event.error.factory.NodeEventsErrorInfoFactory;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.service.NodeEventsErrorsStorageService;
import org.jfrog.common.ClockUtils;
import org.springframework.stereotype.Service;

import static java.util.Collections.emptyList;
import static java.util.Objects.isNull;
import static java.util.stream.Collectors.toMap;
import static lombok.AccessLevel.PRIVATE;
import static org.talleto.event.queue.QueueCursorType.FEDERATED_REPLICATION;
import static org.talleto.event.queue.QueueCursorType.FEDERATION_SERVICE;
import static org.talleto.repo.RepoPathFactory.create;
import static org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus.EXHAUSTED;

@Slf4j
@Service
@FieldDefaults(makeFinal = true, level = PRIVATE)
@AllArgsConstructor
public class PersistentQueueErrorServiceImpl implements PersistentQueueErrorService {

    /**
     * Used for all writes (add, update by id, delete) and for listing repositories that have
     * errors.
     */
    NodeEventsErrorsStorageService errorsStorageService;
    /**
     * Used for read queries, which throw checked SQLException.
     */
    EventAndErrorInfoDao errorInfoDao;

    @Override
    public int getErrorCount(PersistentQueue queue) {
        var queueConfiguration = queue.getQueueConfiguration();
        // Disabled queues report zero without touching the database.
        if (!queueConfiguration.isEnableErrorSupport()) {
            // error support for this queue was disabled
            return 0;
        }
        String operationKey = queue.getName();
        // The category and the queue name together select only this queue's rows; getErrors,
        // deleteErrors and toErrorInfo derive them the same way, so they stay consistent.
        String eventCategory = QueueCursorTypeMapper.get(queueConfiguration.getCursorType()).getName();
        try {
            return errorInfoDao.getErrorCount(eventCategory, operationKey);
        } catch (SQLException exception) {
            // The checked SQLException is rethrown as an unchecked StorageException so callers
            // need no checked handling.
            throw new StorageException("Failed to retrieve error count", exception);
        }
    }

    @Override
    @Nonnull
    public List<EventAndErrorInfo> getErrors(PersistentQueue queue) {
        var queueConfiguration = queue.getQueueConfiguration();
        if (!queueConfiguration.isEnableErrorSupport()) {
            // error support for this queue was disabled
            return emptyList();
        }
        String operationKey = queue.getName();
        String eventCategory = QueueCursorTypeMapper.get(queueConfiguration.getCursorType()).getName();
        try {
            return errorInfoDao.loadErrorEvents(eventCategory, operationKey, -1);
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve errors", e);
        }
    }

    @Override
    public void processErrors(PersistentQueue queue, PersistentQueueRunningContext context) {
        if (!queue.getQueueConfiguration().isEnableErrorSupport()) {
            // error support for this queue was disabled
            return;
        }
        Map<Long, EventAndErrorInfo> existingErrors = context.getExistingErrors();
        // Only results with a marker of 0 or more count as recorded failures. Collectors.toMap
        // without a merge function throws IllegalStateException if two failed results share a
        // marker.
        Map<Long, Boolean> failed2OmitError = context
                .getFailedResults()
                .stream()
                .filter(result -> result.getFailedMarker() > -1)
                .collect(toMap(PersistentQueueRunningResult::getFailedMarker, PersistentQueueRunningResult::isOmitError));

        // Taken once, so every new error created in this pass gets the same timestamp.
        long now = ClockUtils.epochMillis();
        // Builds the union of old and new markers. Example: existing {5, 7} and failed {7:false,
        // 9:true, 11:false} gives 5 deleted as resolved, 7 updated or exhausted, 9 skipped as
        // omitted, and 11 created.
        Set<Long> markers = new HashSet<>();
        markers.addAll(existingErrors.keySet());
        markers.addAll(failed2OmitError.keySet());
        for (long marker : markers) {
            boolean existedBefore = existingErrors.containsKey(marker);
            // Already recorded markers go through update or delete whatever their omitError flag,
            // so omitting only prevents a first record.
            if (existedBefore) {
                updateOrDeleteError(marker, queue, context);
                continue;
            }
            // Any marker not in existingErrors came from failed2OmitError, so the default value is
            // never used here.
            if (!failed2OmitError.getOrDefault(marker, false)) {
                createNewError(marker, queue, context, now);
            }
        }
    }

    @Override
    public void deleteErrors(PersistentQueue queue) {
        var queueConfiguration = queue.getQueueConfiguration();
        if (!queueConfiguration.isEnableErrorSupport()) {
            // error support for this queue was disabled
            return;
        }
        String operationKey = queue.getName();
        String eventCategory = QueueCursorTypeMapper.get(queueConfiguration.getCursorType()).getName();
        try {
            errorsStorageService.deleteAll(eventCategory, operationKey);
        } catch (Exception exception) {
            // A failed cleanup is only logged, so the caller carries on.
            log.error("Failed cleanup errors for queue: {}, error: {}", queue.getName(), exception);
        }
    }

    @Override
    public void deleteErrors(@Nonnull Collection<Long> errors) {
        // Deletes each id in its own call to the storage service.
        errors.forEach(error -> errorsStorageService.delete(error));
    }

    @Override
    @Nonnull
    public Set<RepoAndCursor> getErroneousQueues() {
        return errorsStorageService
                .getErroneousRepos()
                .stream()
                .map(e -> new RepoAndCursor(e.getRepoKey(), QueueCursorTypeMapper.get(NodeEventCursorType.valueOf(e.getEventCategory()))))
                .collect(Collectors.toSet());
    }

    @Override
    public void triggerRecovery(PersistentQueue queue) {
        List<EventAndErrorInfo> errors = getErrors(queue);
        errors.forEach(error -> {
            // Each stored error is reset by the factory and written back under the same id. The
            // message records the id and the error's string form.
            EventAndErrorInfo updatedError = NodeEventsErrorInfoFactory.resetExisting(error);
            errorsStorageService.updateById(toErrorInfo(updatedError, queue, "Recovering error: " + error.getErrorId() + "|" + error), updatedError.getErrorId());
        });
    }

    private void updateOrDeleteError(long failedMarker, PersistentQueue queue, PersistentQueueRunningContext context) {
        QueueConfiguration queueConfiguration = queue.getQueueConfiguration();
        // check if the error still fails or is resolved
        EventAndErrorInfo existingError = context.getExistingErrors().get(failedMarker);
        PersistentQueueRunningResult failedResult = context
                .getFailedResults()
                .stream()
                .filter(r -> r.getFailedMarker() == failedMarker)
                .findFirst()
                .orElse(null);
        // No failed result for a previously stored marker means the event succeeded this run.
        boolean errorResolved = failedResult == null;
        // The count includes this failure. Example: with maxErrorRetries 3 and a stored errorCount
        // of 2, the result is 2 + 1 >= 3, so the error is exhausted.
        boolean errorExhausted = existingError.getErrorCount() + 1 >= queueConfiguration.getMaxErrorRetries();
        if (errorResolved) {
            // remove the error from error table
            // if the error repeats it will be added again to the table
            errorsStorageService.delete(existingError.getErrorId());
            return;
        }
        if (errorExhausted) {
            // Exhausted markers are collected in the context for the caller whichever branch
            // follows.
            context.getExhaustedErrors().add(failedMarker);
            log.warn("Too much retries ({}) for event {}. event is exhausted", existingError.getErrorCount() + 1, existingError.getEventInfo());
            if (!selfManageErrors(queue.getQueueConfiguration().getCursorType())) {
                // remove the error because too many error retry attempts were made
                errorsStorageService.delete(existingError.getErrorId());
                return;
            } else {
                log.warn("Federated Queue is paused due to exhausted event {}", existingError.getEventInfo());
                // Federated queues keep the row, which still gets updated below, and stop the
                // queue until someone intervenes.
                queue.updateStatus(EXHAUSTED);
            }
        }
        // this is an error that already exists and still fails
        // need to update the error count
        EventAndErrorInfo updatedError = NodeEventsErrorInfoFactory.updateExisting(existingError);
        // failedResult is non-null here because the resolved case already returned.
        errorsStorageService.updateById(toErrorInfo(updatedError, queue, failedResult.getErrorMessage()), updatedError.getErrorId());
    }


    private void createNewError(long failedMarker, PersistentQueue queue, PersistentQueueRunningContext context, long now) {
        // this is an error that did not happen before, need to create a new entry in the errorsStorageService
        PersistentQueueRunningResult failedResult = context
                .getFailedResults()
                .stream()
                .filter(r -> r.getFailedMarker() == failedMarker)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("result must exist: " + failedMarker));

        // A queued event matches either by its own id or by the id of the original event it was
        // merged from.
        EventInfo eventInfo = context
                .getEvents()
                .stream()
                .filter(event -> matchByFailedMarker(failedMarker, event))
                .findFirst()
                .map(event -> {
                    // For a merged event, the recorded EventInfo uses the failed marker as its id,
                    // together with the merged event's timestamp, type, path and hints.
                    if (event.getOriginalEvent() != null) {
                        // event is merged
                        return new EventInfo(failedMarker, event.getTimestamp(), event.getType(), event.getPath(), event.getHints());
                    } else {
                        return event.getEvent();
                    }
                })
                .orElseThrow(() -> new IllegalStateException("failed marker must exist: " + failedMarker));
        EventAndErrorInfo error = NodeEventsErrorInfoFactory.createNew(eventInfo, now);
        errorsStorageService.add(toErrorInfo(error, queue, failedResult.getErrorMessage()));
    }

    private boolean matchByFailedMarker(long failedMarker, QueueEventImpl event) {
        // A direct id match is checked first; the original event is consulted only when one is
        // present.
        if (event.getEventId() == failedMarker) {
            return true;
        }
        if (!isNull(event.getOriginalEvent())) {
            return event.getOriginalEvent().getEventId() == failedMarker;
        }
        return false;
    }

    private NodeEventsErrorInfo toErrorInfo(EventAndErrorInfo error, PersistentQueue queue, String errorMessage) {
        QueueConfiguration queueConfiguration = queue.getQueueConfiguration();
        String operationKey = queue.getName();
        String eventCategory = QueueCursorTypeMapper.get(queueConfiguration.getCursorType()).getName();
        // Copies the event details and the error counters into a storage row, tagged with this
        // queue's category and operation key.
        return NodeEventsErrorInfo
                .builder()
                .eventType(error.getEventInfo().getType())
                .path(create(error.getEventInfo().getPath()))
                .eventId(error.getEventInfo().getEventId())
                .eventTime(error.getEventInfo().getTimestamp())
                .firstErrorTime(error.getFirstErrorTime())
                .errorCount(error.getErrorCount())
                .eventCategory(eventCategory)
                .operationKey(operationKey)
                .errorMessage(errorMessage)
                .build();
    }

    /**
     * Only FEDERATED_REPLICATION and FEDERATION_SERVICE keep exhausted errors and pause the queue;
     * a null cursor type yields false.
     */
    public static boolean selfManageErrors(QueueCursorType cursorType) {
        return cursorType == FEDERATED_REPLICATION || FEDERATION_SERVICE.equals(cursorType);
    }
}
