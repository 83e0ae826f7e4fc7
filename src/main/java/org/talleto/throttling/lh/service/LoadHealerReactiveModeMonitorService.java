package org.talleto.throttling.lh.service;

/**
 * Reactive mode monitoring for Load Healer Service.
 * SPI to allow optional implementation.
 */
public interface LoadHealerReactiveModeMonitorService {

    /**
     * Prevent the Reactive Mode Monitor Service from entering Predictive Mode for a specific period of time.
     */
    default void activateReactiveMode() { }

    /**
     * Called by the reactive mode job on each run; the implementations react to system load events instead,
     * so by default there is nothing to check.
     */
    default void checkSystemLoad() { }
}
