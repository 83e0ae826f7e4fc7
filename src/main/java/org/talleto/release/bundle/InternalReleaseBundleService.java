/*
 * Internal service contract for deleting a release bundle and for undeploying its artifacts from
 * given nodes; both operations carry @Lock.
 */
package org.talleto.release.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.sapi.common.Lock;
import org.talleto.storage.db.bundle.model.BundleNode;

public interface InternalReleaseBundleService {
        @Lock
        void deleteReleaseBundleInternal(ArtifactsBundleModel artifactsBundle, List<BundleNode> bundleNodes, Set<Long> nodeIdsWithArtifactsToDelete) throws SQLException;

        /**
         * The delete templates and the transaction resource call this after node rows are removed
         * or committed.
         */
        @Lock
        void undeployIfNeeded(@NonNull ArtifactsBundleModel artifactsBundle, @NonNull List<BundleNode> bundleNodes, @NonNull Set<Long> nodeIdsWithArtifactsToDelete);
}
