package org.talleto.logging.throttle;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Marks log events that may repeat often (for example one per failing request), so that the
 * logging configuration can throttle them.
 */
public final class LogThrottleMarker {

    public static final String MARKER_NAME = "LOG_THROTTLE";

    private static final Marker INSTANCE = MarkerFactory.getMarker(MARKER_NAME);

    private LogThrottleMarker() {
    }

    /**
     * @return the marker to pass to the logger
     */
    public static Marker getInstance() {
        return INSTANCE;
    }
}
