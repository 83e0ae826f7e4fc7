package org.talleto.storage.db.event.error.dao;

import java.sql.SQLException;
import java.util.List;

import org.talleto.storage.db.event.error.model.EventAndErrorInfo;

/**
 * Reads the node events errors table joined with the events the errors are about.
 */
public interface EventAndErrorInfoDao {

    /**
     * The number of errors of the consumer (operation key) in the event category.
     */
    int getErrorCount(String eventCategory, String operationKey) throws SQLException;

    /**
     * The errors of the consumer in the event category, with their events, in event id order; at most
     * {@code limit} of them, all when {@code limit} is negative.
     */
    List<EventAndErrorInfo> loadErrorEvents(String eventCategory, String operationKey, int limit) throws SQLException;
}
