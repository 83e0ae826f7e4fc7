package org.talleto.storage.db.servers.service;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.talleto.common.ConstantValues;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerInfo;

/**
 * The servers of the cluster as registered in the servers table (one node here: this server).
 */
public interface ArtifactoryServersCommonService {

    /**
     * The server is in the RUNNING state.
     */
    Predicate<ArtifactoryServer> isRunning = server -> server.getServerState() == ArtifactoryServerState.RUNNING;

    /**
     * The server's last heartbeat is not older than the stale-heartbeat interval.
     */
    Predicate<ArtifactoryServer> hasHeartbeat = server -> System.currentTimeMillis() - server.getLastHeartbeat()
            <= TimeUnit.SECONDS.toMillis(ConstantValues.haHeartbeatStaleIntervalSecs.getLong());

    /**
     * This server.
     */
    ArtifactoryServer getCurrentMember();

    /**
     * The registered server with the id, or null.
     */
    ArtifactoryServer getArtifactoryServer(String serverId);

    /**
     * All registered servers, in any state.
     */
    List<ArtifactoryServer> getAllArtifactoryServers();

    /**
     * All registered servers; with {@code useCache} false they are read from the table afresh.
     */
    List<ArtifactoryServer> getAllArtifactoryServers(boolean useCache);

    /**
     * Id and heartbeat of every registered server.
     */
    List<ArtifactoryServerInfo> getAllArtifactoryServersInfo();

    /**
     * The other servers that are running and have a recent heartbeat.
     */
    List<ArtifactoryServer> getOtherRunningHaMembers();

    /**
     * As {@link #getOtherRunningHaMembers()}, read from the table afresh.
     */
    List<ArtifactoryServer> getOtherRunningHaMembersWithOutCache();

    /**
     * The servers, this one included, that are running and have a recent heartbeat.
     */
    List<ArtifactoryServer> getActiveMembers();

    /**
     * True while a server of the cluster is converting its data.
     */
    boolean isConversionRunning();
}
