/*
 * Decides if a stored error must still wait, given the current time.
 */
package org.talleto.event.work;

import org.talleto.storage.db.event.error.model.ErrorStatistics;

@FunctionalInterface
public interface NodeEventsErrorsBackOffStrategy {
    boolean isBackoffDelayRequired(ErrorStatistics error, long currentTime);
}
