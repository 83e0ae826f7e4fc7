package org.talleto.storage.db.event.error.model;

/**
 * How often an event failed and when it first failed (epoch millis): what the retry back-off is computed from.
 */
public interface ErrorStatistics {

    int getErrorCount();

    long getFirstErrorTime();
}
