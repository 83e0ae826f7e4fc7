package org.talleto.system.load.event;

import org.slf4j.event.Level;

/**
 * Overall load of the server, the worst state of its connectors.
 */
public enum SystemLoadState {
    HEALTHY(Level.INFO),
    LOADED(Level.INFO),
    OVERLOADED(Level.WARN),
    OUTAGE(Level.ERROR);

    private final Level level;

    SystemLoadState(Level level) {
        this.level = level;
    }

    /**
     * @return the level at which a change to this state is logged
     */
    public Level getLevel() {
        return level;
    }

    /**
     * @return the system state that matches the connector state
     */
    public static SystemLoadState fromConnectorLoadState(ConnectorLoadState connectorLoadState) {
        return switch (connectorLoadState) {
            case HEALTHY -> HEALTHY;
            case LOADED -> LOADED;
            case OVERLOADED -> OVERLOADED;
            case OUTAGE -> OUTAGE;
        };
    }
}
