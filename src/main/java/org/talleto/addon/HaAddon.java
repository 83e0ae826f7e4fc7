package org.talleto.addon;

import java.util.List;

import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.debug.DebugLevelConfig;
import org.talleto.debug.threads.SingleThreadDump;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * Cluster services of the server: notices sent to the other nodes and requests fanned out to them.
 */
public interface HaAddon extends HaCommonAddon {

    /**
     * @return true when the nodes authenticate each other with cluster credentials
     */
    boolean isHaAuthentication();

    /**
     * Sends a GET request to each of the given servers and reads each answer as the given type.
     *
     * @param servers       the servers to ask
     * @param uri           the request path, relative to each server's context URL
     * @param operationName name of the operation, for logging
     * @param responseType  the type each answer is read as
     * @return one answer per server that answered successfully
     */
    <T> List<T> propagateGetRequest(List<ArtifactoryServer> servers, String uri, String operationName,
            Class<T> responseType);

    void propagateInboundRequestGuardTriggersChange();

    void propagateRepoConfigsChanges(RepoConfigPropagationModel propagationModel);

    void propagateSystemConfigReload();

    void propagateAllowedRemoteUrlsSync();

    void propagateRemoteRepoOfflineTriggersChange();

    /**
     * Applies the temporary logger levels on the other nodes; {@link DebugLevelConfig#EMPTY}
     * restores their original levels.
     */
    void propagateDebugLevelChange(DebugLevelConfig debugLevelConfig);

    /**
     * @return a thread dump of each other node
     */
    List<SingleThreadDump> propagateThreadDumps();
}
