/*
 * Default bundle delete: it removes the bundle's node rows through the DAO, then asks the internal
 * service to undeploy artifacts for the given nodes. The factory returns it for databases other
 * than Derby, and the Derby template reaches it through super.
 */
package org.talleto.release.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class GeneralReleaseBundleDeleteTemplate implements ReleaseBundleDeleteTemplate {
    private final static Logger log = LoggerFactory.getLogger(DerbyReleaseBundleDeleteTemplate.class);
    private final ArtifactBundlesDao bundlesDao;
    private final InternalReleaseBundleService internalReleaseBundleService;

    public void deleteBundle(
            @NonNull ArtifactsBundleModel artifactsBundle,
            @NonNull List<BundleNode> bundleNodes,
            @NonNull Set<Long> nodeIdsWithArtifactsToDelete
    ) throws SQLException{
        // Delete the bundle's node entries
        log.debug("Deleting all files related to Release Bundle {} from table while deleting content",
                artifactsBundle.getId());
        // If this throws SQLException, the undeploy step below never runs and the exception
        // reaches the caller.
        bundlesDao.deleteBundleNodes(artifactsBundle.getId() );
        // Undeploy the bundle's artifacts where needed
        internalReleaseBundleService.undeployIfNeeded(
                artifactsBundle,
                bundleNodes,
                nodeIdsWithArtifactsToDelete
        );
    }
}
