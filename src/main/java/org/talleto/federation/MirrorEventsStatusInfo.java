/*
 * Mutable status snapshot for one mirror target, holding event counts by type, an error count, lag
 * and registration time; the extra constructor fills these from an EventsTypesStatusInfo.
 */
package org.talleto.federation;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.talleto.storage.event.EventsTypesStatusInfo;

@Data
@AllArgsConstructor
public class MirrorEventsStatusInfo {
    private String remoteUrl;
    private String remoteRepoKey;
    private String status;
    private long createEvents = 0;
    private long updateEvents = 0;
    private long deleteEvents = 0;
    private long propsEvents = 0;
    private long errorEvents = 0;
    private long lagInMS = 0;
    private long eventRegistrationTimeStamp = 0;

    /**
     * Copies the create, update, delete and property counts, lag and registration time from
     * eventsTypesStatusInfo, which must be non-null; the error count and status come from separate
     * arguments.
     */
    public MirrorEventsStatusInfo(String remoteUrl, String remoteRepoKey, EventsTypesStatusInfo eventsTypesStatusInfo, long errorEvents, final String status) {
        this.remoteUrl = remoteUrl;
        this.remoteRepoKey = remoteRepoKey;
        this.status = status;
        this.createEvents = eventsTypesStatusInfo.getCreateEvents();
        this.updateEvents = eventsTypesStatusInfo.getUpdateEvents();
        this.deleteEvents = eventsTypesStatusInfo.getDeleteEvents();
        this.propsEvents = eventsTypesStatusInfo.getPropsEvents();
        this.errorEvents = errorEvents;
        this.lagInMS = eventsTypesStatusInfo.getLagInMS();
        this.eventRegistrationTimeStamp = eventsTypesStatusInfo.getEventRegistrationTimeStamp();
    }
}
