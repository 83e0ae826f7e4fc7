/*
 * Single-method contract for deleting a release bundle, chosen per database by
 * ReleaseBundleDeleteTemplateFactory.
 */
package org.talleto.release.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.storage.db.bundle.model.BundleNode;

@FunctionalInterface
public interface ReleaseBundleDeleteTemplate {
    /**
     * May throw SQLException from the database delete.
     */
    void deleteBundle(ArtifactsBundleModel bundleModel, List<BundleNode> bundleNodes, Set<Long> nodeIdsWithArtifactsToDelete) throws SQLException;
}
