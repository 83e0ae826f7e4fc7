package org.talleto.event.work;

import org.talleto.event.provider.EventProvider;
import org.talleto.event.provider.FiniteEventProvider;
import org.talleto.event.provider.NodesTableEvent;
import org.talleto.repo.event.EventInfo;

/**
 * Interface for managing the initialization and termination of a node event processing mechanism.
 * It provides methods to start the process with either an infinite or a finite event provider.
 */
public interface NodeEventTaskManager {

    /**
     * Initializes the processing with an instance of NodeEventOperator and an EventProvider that
     * provides a infinite amount of work.
     *
     * @param notEventOperator The NodeEventOperator instance to initialize.
     * @param eventProvider    The EventProvider instance that provides a infinite amount of work.
     */
    void startWithInfiniteProvider(NodeEventOperator notEventOperator, EventProvider<EventInfo> eventProvider);

    /**
     * Initializes the processing with an instance of NodeEventOperator and a FiniteEventProvider that
     * provides a finite amount of work.
     *
     * @param notEventOperator The NodeEventOperator instance to initialize.
     * @param eventProvider    The FiniteEventProvider instance that provides a finite amount of work.
     */
    void startWithFiniteProvider(NodeEventOperator notEventOperator, FiniteEventProvider<NodesTableEvent> eventProvider);

    /**
     * Initiates the termination of the dispatcher thread.
     *
     * @param shutdownComment A comment describing the reason for the shutdown.
     */
    void stopDispatcherThread(String shutdownComment);
}
