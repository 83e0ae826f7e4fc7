package org.talleto.state;

/**
 * The life-cycle state of a server, as recorded in the servers table.
 */
public enum ArtifactoryServerState {
    /**
     * The server is starting and not yet serving.
     */
    STARTING,
    /**
     * The server is converting (upgrading) its data before it serves.
     */
    CONVERTING,
    /**
     * The server is up and serving.
     */
    RUNNING
}
