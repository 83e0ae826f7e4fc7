/*
 * Records processing failures keyed by category, event type, path and operator, and returns those
 * that are due for a retry. process looks up an existing record first: a new failure is added with
 * count 0, a repeat is rewritten with count plus one and a fresh last-error time, and once the
 * count would pass MAX_RETRIES the record is deleted and the event is given up. getErrors reads
 * one batch from storage and drops the errors still inside their backoff window.
 */
package org.talleto.event.work;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.event.priority.service.model.PrioritizedNodeEvent;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.service.NodeEventsErrorsStorageService;
import org.talleto.util.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NodeEventsErrorServiceImpl implements NodeEventsErrorService {
    /**
     * Counts start at 0, so a record is updated up to count 5; the next failure gives 5 + 1 > 5
     * and deletes it, so an event fails at most seven times in all.
     */
    public static final int MAX_RETRIES = 5;

    private final NodeEventsErrorsStorageService errorsStorageService;

    @Autowired
    public NodeEventsErrorServiceImpl(NodeEventsErrorsStorageService errorsStorageService) {
        this.errorsStorageService = errorsStorageService;
    }

    @Override
    public void process(String eventCategory, PrioritizedNodeEvent event, Exception exception) {
        Optional<NodeEventsErrorInfo> optionalErrorInfo = errorsStorageService.getError(
                eventCategory, event.getType(), event.getRepoPath().toPath(), event.getOperatorId());

        if (optionalErrorInfo.isPresent() && optionalErrorInfo.get().getErrorCount() + 1 > MAX_RETRIES) {
            errorsStorageService.delete(optionalErrorInfo.get());
            log.warn("Long-term retries of event with category {}, path {} and Type {} exhausted. The event will not " +
                            "be retried", eventCategory, event.getPath(), event.getType());
            return;
        }

        String errMsg = "Exception: " + exception.getMessage() + ", Root cause: " + ExceptionUtils.getRootCause(exception);

        optionalErrorInfo.ifPresentOrElse(
                error -> updateExistingError(error, errMsg),
                () -> queueNewError(eventCategory, event, errMsg));
    }

    @Override
    public List<NodeEventsErrorInfo> getErrors(String eventCategory, String operatorId, NodeEventsErrorsBackOffStrategy backOffStrategy, int batchSize) {
        // One timestamp is taken before the query, so every error in the batch is judged against
        // the same time.
        long currentTime = System.currentTimeMillis();
        List<NodeEventsErrorInfo> allErrors = errorsStorageService.getErrors(eventCategory, operatorId, batchSize);

        List<NodeEventsErrorInfo> errorsToSkipDueToBackoff = allErrors.stream()
                .filter(error -> backOffStrategy.isBackoffDelayRequired(error, currentTime))
                .collect(Collectors.toList());

        if (!errorsToSkipDueToBackoff.isEmpty()) {
            log.debug("Skipping errors due to backoff: {}", errorsToSkipDueToBackoff);
            // Errors still in backoff are removed from the stored list itself, matched by equals,
            // so they are not returned this round.
            allErrors.removeAll(errorsToSkipDueToBackoff);
        }

        return allErrors;
    }

    @Override
    public void removeError(String eventCategory, PrioritizedNodeEvent event) {
        // Deletes by category, type, path and operator instead of by a loaded record, so no lookup
        // is needed first.
        errorsStorageService.delete(eventCategory, event.getType(), event.getPath(), event.getOperatorId());
    }

    private void queueNewError(String eventCategory, PrioritizedNodeEvent event, String errMsg) {
        // First and last error times are both set to now; the backoff age is measured from
        // firstErrorTime.
        NodeEventsErrorInfo errorInfo = NodeEventsErrorInfo.builder()
                .eventCategory(eventCategory)
                .eventType(event.getType())
                .path(event.getRepoPath())
                .operationKey(event.getOperatorId())
                .eventTime(event.getTimestamp())
                .errorCount(0)
                .errorMessage(errMsg)
                .firstErrorTime(System.currentTimeMillis())
                .lastErrorTime(System.currentTimeMillis())
                .build();

        errorsStorageService.add(errorInfo);
    }

    private void updateExistingError(NodeEventsErrorInfo errorInfo, String errMsg) {
        // Rebuilds the record keeping its identity fields, eventId and firstErrorTime, so the
        // backoff age still counts from the first failure while the count and last-error time move
        // forward.
        NodeEventsErrorInfo updatedErrorInfo = NodeEventsErrorInfo.builder()
                .eventCategory(errorInfo.getEventCategory())
                .eventType(errorInfo.getEventType())
                .eventTime(errorInfo.getEventTime())
                .eventId(errorInfo.getEventId())
                .path(errorInfo.getPath())
                .operationKey(errorInfo.getOperationKey())
                .errorMessage(errMsg)
                .firstErrorTime(errorInfo.getFirstErrorTime())
                .lastErrorTime(System.currentTimeMillis())
                .errorCount(errorInfo.getErrorCount() + 1)
                .build();

        errorsStorageService.update(updatedErrorInfo);
    }
}
