package org.talleto.event.work;

/**
 * A consumer of node events: the category of events it handles, its id (its cursor and its error records are
 * kept under it) and the back-off of its failed events.
 */
public interface NodeEventOperator {

    String getEventCategory();

    String getOperatorId();

    NodeEventsErrorsBackOffStrategy getBackOffStrategy();
}
