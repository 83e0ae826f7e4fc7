/*
 * Base backoff check: an error with a nonzero count stays held back while its age since the first
 * failure is under the subclass's backoff for that count.
 */
package org.talleto.event.work;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.event.error.model.ErrorStatistics;

@Slf4j
public abstract class AbstractNodeEventsErrorsBackOffStrategy implements NodeEventsErrorsBackOffStrategy {

    @Override
    public final boolean isBackoffDelayRequired(ErrorStatistics error, long currentTime) {
        int errorCount = error.getErrorCount();
        // A count of zero means no delay, whatever the error's age.
        if (errorCount == 0) {
            log.trace("Backoff delay is not required since error is 0");
            return false;
        }
        long errorCreatedTime = error.getFirstErrorTime();
        long millisSinceErrorCreated = currentTime - errorCreatedTime;
        log.trace("Error created time: {}, current: {}, age: {}", errorCreatedTime, currentTime, millisSinceErrorCreated);
        // E.g. first error at 1000, now 4000, backoff 5000: the age is 3000, which is under 5000,
        // so the delay is still required.
        return millisSinceErrorCreated < backoff(errorCount);
    }

    protected abstract long backoff(int errorCount);
}
