package org.talleto.system.load.listener;

import org.talleto.system.load.event.SystemLoadEvent;

/**
 * Receives the changes of the overall load state of the server. Beans of this type are registered
 * with the load monitor when it starts.
 */
public interface SystemLoadEventListener {

    void onSystemLoadEvent(SystemLoadEvent event);
}
