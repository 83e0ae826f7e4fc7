package org.talleto.system.load.monitor;

import org.talleto.system.load.event.SystemLoadState;

/**
 * Tells the current overall load state of the server.
 */
public interface SystemLoadProvider {

    SystemLoadState getSystemLoadState();
}
