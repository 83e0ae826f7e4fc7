package org.talleto.storage.db.servers.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.state.ArtifactoryServerState;

/**
 * A server of the cluster, as registered in the servers table: its id, state, version and the time of its
 * last heartbeat (epoch millis).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactoryServer {

    private String serverId;
    private ArtifactoryServerState serverState;
    private String artifactoryVersion;
    private long lastHeartbeat;
}
