package org.talleto.system.load.monitor;

import org.talleto.system.load.listener.SystemLoadEventListener;

/**
 * Watches the load of the server connectors and tells listeners when the overall load state changes.
 */
public interface SystemLoadMonitorService {

    /**
     * Reads the connector metrics once, updates the overall state and notifies the listeners of a
     * change.
     */
    void monitorSystemLoad();

    /**
     * Adds a listener of the overall load state changes.
     */
    void registerListener(SystemLoadEventListener listener);
}
