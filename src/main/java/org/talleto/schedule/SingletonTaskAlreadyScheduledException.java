package org.talleto.schedule;

/**
 * Thrown when trying to start a singleton task more than once
 */
public class SingletonTaskAlreadyScheduledException extends IllegalStateException {
    public SingletonTaskAlreadyScheduledException(InternalTask internalTask) {
        // The message uses the task's toString, which is its task id for monitored tasks.
        super("Cannot start a singleton task more than once (" + internalTask + ").");
    }
}
