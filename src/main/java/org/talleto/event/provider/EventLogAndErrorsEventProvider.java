/*
 * Builds each batch by reading events from the event log after the cursor's marker, then appending
 * failed events that are due for a retry. Log events not yet older than the unstable margin are
 * dropped from the batch, so the newest writes are left out of this call. Failed events come from
 * the error service, filtered by the operator's category, id and backoff strategy, and are
 * converted to events before being added after the log events.
 */
package org.talleto.event.provider;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talleto.common.ConstantValues;
import org.talleto.event.work.NodeEventOperator;
import org.talleto.event.work.NodeEventsErrorService;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.service.ErrorInfoConverter;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.event.EventsService;
import org.jfrog.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogAndErrorsEventProvider implements EventProvider<EventInfo> {
    private static final Logger log = LoggerFactory.getLogger(EventLogAndErrorsEventProvider.class);
    /**
     * Limit passed to the event log query; the margin filter can leave fewer events than this.
     */
    private static final int BATCH_SIZE = 5000;
    /**
     * Limit on stored errors requested per call, before backoff removes any.
     */
    public static final int ERROR_BATCH_SIZE = 1000;
    private final EventsService eventsService;
    private final NodeEventsErrorService nodeEventsErrorService;
    private final NodeEventOperator eventOperator;

    public EventLogAndErrorsEventProvider(EventsService eventsService,
                                          NodeEventsErrorService nodeEventsErrorService,
                                          NodeEventOperator eventOperator) {
        this.eventsService = eventsService;
        this.nodeEventsErrorService = nodeEventsErrorService;
        this.eventOperator = eventOperator;
    }

    @Override
    public List<EventInfo> provideNextBatch(NodeEventCursor currentCursor) {
        long currentCursorTimestamp = currentCursor.getEventMarker();
        long nowMinusUnstableMargin = getNowMinusUnstableMargin();

        // The try-with-resources block closes the events stream once it is collected, even when
        // reading the errors throws.
        try (Stream<EventInfo> eventsStream = eventsService.getEventsSince(currentCursorTimestamp, BATCH_SIZE)) {
            // Keeps only events strictly older than the cutoff; e.g. now 100000 ms and a 5 s
            // margin give a cutoff of 95000, so an event at 95000 is dropped.
            List<EventInfo> eventInfos = eventsStream.filter(
                    event -> event.getTimestamp() < nowMinusUnstableMargin)
                                                     .collect(Collectors.toList());
            List<NodeEventsErrorInfo> errors = nodeEventsErrorService.getErrors(eventOperator.getEventCategory(),
                    eventOperator.getOperatorId(), eventOperator.getBackOffStrategy(), ERROR_BATCH_SIZE);
            List<EventInfo> errorEvents = ErrorInfoConverter.toEventInfos(errors);
            log.trace("Providing events from event log: {} and from node events errors: {}", eventInfos, errorEvents);
            // Error events are appended after the log events, so the log events come first in each
            // batch.
            eventInfos.addAll(errorEvents);
            return eventInfos;
        }
    }

    @Override
    public ProviderType getType() {
        return ProviderType.EVENT_LOG;
    }

    /**
     * Cutoff in epoch millis: the current clock minus the configured margin in seconds, e.g. a 30
     * s margin gives now minus 30000.
     */
    private long getNowMinusUnstableMargin() {
        return ClockUtils.epochMillis() -
                TimeUnit.SECONDS.toMillis(ConstantValues.metadataEventUnstableMarginSecs.getLong());
    }
}
