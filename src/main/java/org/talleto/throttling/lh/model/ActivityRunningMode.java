package org.talleto.throttling.lh.model;

/**
 * Enum to represent the modes an activity can run in under the load healer.
 */
public enum ActivityRunningMode {
    /**
     * Names match the property values that activate the load healer.
     */
    ENABLED,
    REACTIVE,
    SIMULATION
}
