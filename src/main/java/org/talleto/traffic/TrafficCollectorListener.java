package org.talleto.traffic;

/**
 *
 * Interface for traffic collection events listener definitions
 */
public interface TrafficCollectorListener {

    /**
     * Called with each event raised by a TrafficCollector this listener was added to.
     */
    void onCollect(TrafficCollectionEvent trafficCollectionEvent);
}
