package org.talleto.traffic;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.talleto.traffic.entry.LegacyTrafficEntry;

/**
 * Holds a collection of traffic entries. Upon traffic object collection by instance of {@link TrafficCollector}
 * such an event is created and raised to all the {@link TrafficCollectorListener} who registered
 *
 */
public class TrafficCollectionEvent {
    private final ImmutableList<LegacyTrafficEntry> trafficEntries;

    public TrafficCollectionEvent(List<LegacyTrafficEntry> trafficEntries) {
        // Copies the entries so later changes to the caller's list do not reach listeners; a null
        // entry makes the builder throw.
        this.trafficEntries = ImmutableList.<LegacyTrafficEntry>builder()
                .addAll(trafficEntries)
                .build();
    }

    public ImmutableList<LegacyTrafficEntry> getTrafficEntries() {
        return trafficEntries;
    }
}
