package org.talleto.storage.db.servers.model;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The id and last heartbeat (epoch millis) of a registered server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactoryServerInfo {

    private String serverId;
    private long lastHeartbeat;

    /**
     * True when the server sent a heartbeat within the last {@code intervalSeconds} seconds.
     */
    public boolean isActive(long intervalSeconds) {
        return System.currentTimeMillis() - lastHeartbeat <= TimeUnit.SECONDS.toMillis(intervalSeconds);
    }
}
