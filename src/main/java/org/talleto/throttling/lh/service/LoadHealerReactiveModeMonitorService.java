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
}
