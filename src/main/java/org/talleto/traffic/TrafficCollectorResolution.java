package org.talleto.traffic;

/**
 * The time granularity a {@link TrafficCollector} collects traffic at (no member is read by this program).
 */
public class TrafficCollectorResolution {
}
