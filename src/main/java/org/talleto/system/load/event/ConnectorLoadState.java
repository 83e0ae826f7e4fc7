package org.talleto.system.load.event;

/**
 * Load of one server connector (thread pool), from its busy threads and open connections. A higher
 * weight is a worse state.
 */
public enum ConnectorLoadState {
    HEALTHY(0, "Fewer than 80% of the connector threads are busy"),
    LOADED(1, "At least 80% of the connector threads are busy"),
    OVERLOADED(2, "All connector threads are busy, connections are still accepted"),
    OUTAGE(3, "All connector threads are busy and the connections are at their maximum");

    private final int weight;
    private final String description;

    ConnectorLoadState(int weight, String description) {
        this.weight = weight;
        this.description = description;
    }

    public int getWeight() {
        return weight;
    }

    public String getDescription() {
        return description;
    }
}
