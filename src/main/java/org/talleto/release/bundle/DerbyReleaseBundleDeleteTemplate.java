/*
 * Derby variant of the bundle delete template: it reuses the general delete steps but runs them
 * one call at a time per instance.
 */
package org.talleto.release.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.Synchronized;

import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.model.BundleNode;

public class DerbyReleaseBundleDeleteTemplate extends GeneralReleaseBundleDeleteTemplate implements ReleaseBundleDeleteTemplate {


    public DerbyReleaseBundleDeleteTemplate(
            @NonNull ArtifactBundlesDao bundlesDao,
            @NonNull InternalReleaseBundleService internalReleaseBundleService) {
        super(bundlesDao, internalReleaseBundleService);
    }

    @Synchronized
    public void deleteBundle(
            @NonNull ArtifactsBundleModel artifactsBundle,
            @NonNull List<BundleNode> bundleNodes,
            @NonNull Set<Long> nodeIdsWithArtifactsToDelete) throws SQLException {
        super.deleteBundle(artifactsBundle, bundleNodes, nodeIdsWithArtifactsToDelete);
    }

}
