/*
 * Contract for a named traffic collector with a resolution, which keeps a set of listeners and
 * runs collection for a given calendar time using a traffic service and a session.
 */
package org.talleto.traffic;

import java.util.Calendar;

import org.talleto.sapi.common.ArtifactorySession;

/**
 *
 * Interface for the traffic collection operation
 */
public interface TrafficCollector {

    String getName();

    TrafficCollectorResolution getResolution();

    void addListener(TrafficCollectorListener listener);

    void removeListener(TrafficCollectorListener listener);

    void collect(Calendar calendar, InternalTrafficService trafficService, ArtifactorySession artifactoryArtifactSession);

}
