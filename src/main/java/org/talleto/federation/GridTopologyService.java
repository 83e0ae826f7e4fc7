package org.talleto.federation;

import java.util.List;

import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.GridTopology;
import org.talleto.repo.federated.FederatedMember;

/**
 * Topologies are reachable both by member URL list with repository key and by topology ID.
 */
public interface GridTopologyService {

    /**
     * Whether this site is a grid site; other members here concern grid topologies.
     */
    boolean isGridSite();

    /**
     * Generates a topology ID based on member URLs.
     *
     * @param memberUrls URLs belonging to the topology
     * @return Generated topology ID
     */
    String generateGridTopologyId(List<String> memberUrls);

    /**
     * Returns the federated members associated with this federated repository.
     *
     * @return list of members as {@link FederatedMember} objects
     */
    List<FederatedMember> getFederatedMembers(FederatedRepoConfig repoConfig);

    /**
     * Invalidates a grid topology.
     *
     * @param topologyId ID of the topology to invalidate
     */
    void invalidateGridTopology(String topologyId);

    /**
     * Invalidates all grid topologies.
     */
    void invalidateAllGridTopologies();

    /**
     * Gets the grid topology for a list of URLs and a repo key.
     *
     * @param memberUrls List of member URLs
     * @param repoKey    Repository key
     * @return the grid topology
     */
    GridTopology getGridTopology(List<String> memberUrls, String repoKey);

    /**
     * Gets the grid topology by its ID.
     *
     * @param topologyId ID of the topology to retrieve
     * @return the grid topology
     */
    GridTopology getGridTopologyById(String topologyId);

    /**
     * Updates all affected topologies when a JPD's base URL changes.
     *
     * @param oldBaseUrl The previous base URL
     * @param newBaseUrl The new base URL
     */
    void updateGridTopologiesOnBaseUrlChange(String oldBaseUrl, String newBaseUrl);

    /**
     * Handles external grid topology change events from other JPDs in the federation.
     *
     * @param topology   The grid topology that changed
     * @param changeType The type of change (CREATED, UPDATED, DELETED)
     * @param sourceJpdId The JPD ID that originated the change
     */
    void handleExternalGridTopologyChange(GridTopology topology, GridTopologyChangeType changeType, String sourceJpdId);
}
