package org.talleto.system.load.event;

/**
 * Notice that the overall load state of the server changed.
 */
public interface SystemLoadEvent {

    /**
     * @return the new overall load state
     */
    SystemLoadState systemLoadState();
}
