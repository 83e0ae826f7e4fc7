package org.talleto.storage.db.event.error.service;

import java.util.List;

import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;

/**
 * Turns stored event errors back into events, so they can be handled again.
 */
public final class ErrorInfoConverter {

    private ErrorInfoConverter() {
    }

    /**
     * One event per error, with the error's event id, time, type and path (repository key and path); the
     * list is mutable.
     */
    public static List<EventInfo> toEventInfos(List<NodeEventsErrorInfo> errors) {
        return errors.stream()
                .map(error -> new EventInfo(error.getEventId(), error.getEventTime(), error.getEventType(),
                        error.getPath() == null ? null : error.getPath().toPath(), null))
                .collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }
}
