package org.talleto.traffic.entry;

/**
 * A traffic entry of the older traffic collection, carried by
 * {@link org.talleto.traffic.TrafficCollectionEvent} (no member is read by this program).
 */
public interface LegacyTrafficEntry {
}
