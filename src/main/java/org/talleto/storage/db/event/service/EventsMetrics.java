package org.talleto.storage.db.event.service;

import org.talleto.repo.event.EventInfo;

/**
 * Counts the node events as they are written to the event log.
 */
public interface EventsMetrics {

    /**
     * Counts one event written to the log.
     */
    void reportEvent(EventInfo event);
}
