package org.talleto.storage.event;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Counts of pending events per type for a queue, with its lag and the time its events were registered.
 */
@Getter
@ToString
@AllArgsConstructor
public class EventsTypesStatusInfo {
    private final long createEvents;
    private final long updateEvents;
    private final long deleteEvents;
    private final long propsEvents;
    private final long lagInMS;
    private final long eventRegistrationTimeStamp;
}
