/*
 * Removes release bundles in two steps. deleteReleaseBundleInternal runs the delete template
 * inside a storage session to remove the bundle's node rows. undeployIfNeeded removes the selected
 * artifacts. When a session is active it registers a transaction resource so the removal waits for
 * the commit, and with no session it undeploys them at once. The service passes itself both to the
 * delete template and to that resource.
 */
package org.talleto.release.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbProperties;
import org.springframework.stereotype.Service;
import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.common.status.StatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.fs.service.VfsService;
import org.talleto.storage.fs.session.StorageSession;
import org.talleto.storage.fs.session.StorageSessionHolder;

/**
 * Deletes release bundles: the bundle's node rows go in one storage session, and the artifacts of the
 * nodes that are to go with it are undeployed once that session has committed.
 */
@Slf4j
@Service
public class InternalReleaseBundleServiceImpl implements InternalReleaseBundleService {

    private final InternalRepositoryService repositoryService;
    private final VfsService vfsService;
    private final ReleaseBundleDeleteTemplate deleteTemplate;

    public InternalReleaseBundleServiceImpl(ArtifactBundlesDao bundlesDao, DbProperties dbProperties,
            InternalRepositoryService repositoryService, VfsService vfsService) {
        this.repositoryService = repositoryService;
        this.vfsService = vfsService;
        // The template comes from the factory and is built from the bundles DAO, this service and
        // the database properties.
        this.deleteTemplate = ReleaseBundleDeleteTemplateFactory.getReleaseBundleDeleteTemplate(bundlesDao, this,
                dbProperties);
    }

    @Override
    public void deleteReleaseBundleInternal(ArtifactsBundleModel artifactsBundle, List<BundleNode> bundleNodes,
            Set<Long> nodeIdsWithArtifactsToDelete) throws SQLException {
        // runInSession expects a result, so the lambda returns null; the delete itself produces
        // none.
        vfsService.runInSession(() -> {
            deleteTemplate.deleteBundle(artifactsBundle, bundleNodes, nodeIdsWithArtifactsToDelete);
            return null;
        });
    }

    @Override
    public void undeployIfNeeded(@NonNull ArtifactsBundleModel artifactsBundle, @NonNull List<BundleNode> bundleNodes,
            @NonNull Set<Long> nodeIdsWithArtifactsToDelete) {
        // The holder's current session decides the branch: with one, removal is deferred to
        // commit; without one, the nodes are undeployed below.
        StorageSession session = StorageSessionHolder.getSession();
        if (session != null) {
            // Inside a session: the artifacts go only when it commits.
            session.getOrCreateResource(DeleteReleaseBundleArtifactsTransactionResource.class)
                    .init(this, artifactsBundle, bundleNodes, nodeIdsWithArtifactsToDelete);
            return;
        }
        for (BundleNode bundleNode : bundleNodes) {
            RepoPath repoPath = RepoPathFactory.create(bundleNode.getRepoPath());
            // A node is undeployed only when its id is in the set and its path still exists, so an
            // artifact that is already gone is skipped rather than reported.
            if (nodeIdsWithArtifactsToDelete.contains(bundleNode.getNodeId()) && repositoryService.exists(repoPath)) {
                StatusHolder status = repositoryService.undeploy(repoPath);
                // A failed undeploy is only logged. The loop continues with the remaining nodes,
                // and the method does not throw.
                if (status.isError()) {
                    log.warn("Could not delete {} of release bundle {}/{}: {}", repoPath, artifactsBundle.getName(),
                            artifactsBundle.getVersion(), status.getStatusMsg());
                }
            }
        }
    }
}
