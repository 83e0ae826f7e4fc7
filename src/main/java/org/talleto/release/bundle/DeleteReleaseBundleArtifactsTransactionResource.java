/*
 * Holds the arguments of a release bundle deletion until the storage session ends, then undeploys
 * the bundle's artifacts only if that session committed. A caller runs init before the session
 * releases its connection, and the session then calls afterConnectionReleased with the outcome.
 */
package org.talleto.release.bundle;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.tx.SessionResourceAdapter;

@Slf4j
@Getter
public class DeleteReleaseBundleArtifactsTransactionResource extends SessionResourceAdapter {
    private InternalReleaseBundleService internalReleaseBundleService;
    private ArtifactsBundleModel artifactsBundle;
    private List<BundleNode> bundleNodes;
    private Set<Long> nodeIdsWithArtifactsToDelete;

    /**
     * This must run before the connection is released, because the hook reads these fields without
     * null checks.
     */
    public void init(
            InternalReleaseBundleService internalReleaseBundleService,
            ArtifactsBundleModel bundleModel,
            List<BundleNode> bundleNodes,
            Set<Long> nodeIdsWithArtifactsToDelete){
        this.internalReleaseBundleService = internalReleaseBundleService;
        this.artifactsBundle = bundleModel;
        this.bundleNodes = bundleNodes;
        this.nodeIdsWithArtifactsToDelete = nodeIdsWithArtifactsToDelete;
    }

    @Override
    public void afterConnectionReleased(boolean committed) {
        // A rolled-back session skips undeploy, so artifacts stay in place when the delete did not
        // persist.
        if (committed) {
            internalReleaseBundleService.undeployIfNeeded(
                    artifactsBundle,
                    bundleNodes,
                    nodeIdsWithArtifactsToDelete
            );
        }
    }
}
