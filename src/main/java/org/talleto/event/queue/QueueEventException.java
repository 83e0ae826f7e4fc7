package org.talleto.event.queue;

/**
 * Thrown by a {@link QueueEventImplementor} to name the event that failed: the queue keeps it as an error to
 * retry (unless {@link #isOmitError()}) and moves its cursor only up to it.
 */
public class QueueEventException extends Exception {

    private final transient QueueEvent failedEvent;
    private final boolean omitError;

    public QueueEventException(QueueEvent failedEvent, String message, Throwable cause) {
        this(failedEvent, message, cause, false);
    }

    /**
     * @param omitError true if no error record should be made for the failed event
     */
    public QueueEventException(QueueEvent failedEvent, String message, Throwable cause, boolean omitError) {
        super(message, cause);
        this.failedEvent = failedEvent;
        this.omitError = omitError;
    }

    public QueueEvent getFailedEvent() {
        return failedEvent;
    }

    public boolean isOmitError() {
        return omitError;
    }
}
