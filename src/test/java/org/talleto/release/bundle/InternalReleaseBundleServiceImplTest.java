/*
 * Starts a test program with one generic local repository, rb-target, and drives the release
 * bundle service, its interceptors and the in-transit path helpers. bundle() writes a bundle
 * straight into the artifact_bundles and bundle_files tables over JDBC. It deploys each file first
 * so its node id can be linked, and returns the model and nodes that the delete method takes.
 * bundleFiles and exists read the outcome back from the table and from the repository. The nested
 * interceptor component records interceptor events in the shared events list, and one test expects
 * the interceptors bean to reach it.
 */
package org.talleto.release.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.release.bundle.interceptor.ReleaseBundleInterceptor;
import org.talleto.release.bundle.interceptor.ReleaseBundleInterceptors;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.VfsService;
import org.talleto.api.security.SecurityService;
import org.talleto.test.TestProgram;

class InternalReleaseBundleServiceImplTest {
    /**
     * Filled in call order by RecordingReleaseBundleInterceptor and cleared by the test that
     * checks it.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static ArtifactoryJdbcHelper jdbc;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        repositoryService = program.bean(InternalRepositoryService.class);
        jdbc = program.bean(ArtifactoryJdbcHelper.class);
        // Holds every bundle's files; the bundle rows name it as their storing repo.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(
                List.of(LocalRepoConfig.create("rb-target", RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * A stored bundle holding the files (deployed here), as its rows in the bundle tables.
     */
    static Pair<ArtifactsBundleModel, List<BundleNode>> bundle(String version, String... paths) throws Exception {
        long id;
        // RETURNING id hands back the generated key as a one-row result, and rs.next() must move
        // onto that row before it can be read; date_created is 0, status COMPLETE and type TARGET.
        try (ResultSet rs = jdbc.executeSelectForSmallResults("INSERT INTO artifact_bundles (name, version, status, "
                + "date_created, type, storing_repo) VALUES ('app', ?, 'COMPLETE', 0, 'TARGET', 'rb-target') RETURNING id", version)) {
            rs.next();
            id = rs.getLong(1);
        }
        List<BundleNode> nodes = new ArrayList<>();
        for (String path : paths) {
            RepoPath repoPath = RepoPathFactory.create("rb-target", path);
            // The file must be deployed before its node id can be read and linked to the bundle;
            // its content is its path.
            repositoryService.deploy(repoPath, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
            long nodeId = repositoryService.getFileInfo(repoPath).getId();
            // One bundle_files row per file ties the node id to the bundle id, together with the
            // path in the repository, such as app/1.0/a.jar.
            jdbc.executeUpdate("INSERT INTO bundle_files (node_id, bundle_id, repo_path) VALUES (?, ?, ?)", nodeId, id,
                    repoPath.toPath());
            nodes.add(new BundleNode(id, nodeId, repoPath.toPath()));
        }
        // The model repeats the values written to the row, so the service sees the same bundle
        // that the tables hold.
        return Pair.of(new ArtifactsBundleModel(id, "app", version, "COMPLETE", "TARGET", "rb-target"), nodes);
    }

    /**
     * Counts the bundle_files rows still linked to the bundle.
     */
    static long bundleFiles(long bundleId) throws Exception {
        try (ResultSet rs = jdbc.executeSelectForSmallResults("SELECT COUNT(*) FROM bundle_files WHERE bundle_id = ?", bundleId)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    static boolean exists(String path) {
        return repositoryService.exists(RepoPathFactory.create("rb-target", path));
    }

    @Test
    void deleteRemovesTheBundleRowsThenTheArtifactsThatGoWithIt() throws Exception {
        Pair<ArtifactsBundleModel, List<BundleNode>> bundle = bundle("1.0", "app/1.0/a.jar", "app/1.0/b.jar", "shared/c.jar");
        List<BundleNode> nodes = bundle.getRight();
        // All three nodes are passed as the bundle's nodes, but only a.jar and c.jar are in the
        // set to undeploy.
        program.bean(InternalReleaseBundleService.class).deleteReleaseBundleInternal(bundle.getLeft(), nodes,
                Set.of(nodes.get(0).getNodeId(), nodes.get(2).getNodeId()));
        // Every bundle_files row of the bundle is gone, while only the nodes in the set are
        // removed from the repository.
        assertEquals(0, bundleFiles(bundle.getLeft().getId()));
        assertFalse(exists("app/1.0/a.jar"));
        assertTrue(exists("app/1.0/b.jar"), "a node not to be deleted stays");
        assertFalse(exists("shared/c.jar"));
    }

    @Test
    void nothingIsUndeployedWhenTheDeleteRollsBack() throws Exception {
        Pair<ArtifactsBundleModel, List<BundleNode>> bundle = bundle("2.0", "app/2.0/a.jar");
        InternalReleaseBundleService service = program.bean(InternalReleaseBundleService.class);
        // The delete runs inside a VfsService session that then throws; assertThrows expects that
        // same IllegalStateException to come out of runInSession.
        assertThrows(IllegalStateException.class, () -> program.bean(VfsService.class).runInSession(() -> {
            service.deleteReleaseBundleInternal(bundle.getLeft(), bundle.getRight(), Set.of(bundle.getRight().getFirst().getNodeId()));
            throw new IllegalStateException("the surrounding work fails");
        }));
        // The bundle_files row and the file both remain, so the delete's database and file changes
        // were undone with the session.
        assertEquals(1, bundleFiles(bundle.getLeft().getId()));
        assertTrue(exists("app/2.0/a.jar"));
    }

    @Test
    void releaseBundleEventsReachEveryInterceptor() {
        ReleaseBundleModel model = new ReleaseBundleModel();
        ReleaseBundleInterceptors interceptors = program.bean(ReleaseBundleInterceptors.class);
        events.clear();
        // Called in the order started, failed, completed, closed; the expected list keeps that
        // order, and the failure message arrives unchanged.
        interceptors.onDeleteReleaseBundleRequestStarted(model);
        interceptors.onDeleteReleaseBundleRequestFailed(model, "disk full");
        interceptors.onDeleteReleaseBundleRequestCompleted(model);
        interceptors.onAfterCloseTransaction(model);
        assertEquals(List.of("started", "failed disk full", "completed", "closed"), events);
    }

    @Test
    void inTransitPathsNameTheBundleAndTheTargetPath() {
        // A transaction path built from a name and version yields the same pair when parsed back.
        String transaction = ReleaseBundleUtils.generateTransactionPath("app", "1.0");
        assertEquals(Pair.of("app", "1.0"), ReleaseBundleUtils.extractReleaseBundleNameAndVersion(transaction));
        // In the _intransit repository the first two path segments are the bundle name and version
        // and the rest is the target path, so app/1.0/libs/a.jar gives libs/a.jar and the pair
        // app, 1.0.
        RepoPath inTransit = RepoPathFactory.create("_intransit", "app/1.0/libs/a.jar");
        assertEquals("libs/a.jar", ReleaseBundleUtils.extractTargetPathFromIntransitPath(inTransit).toPath());
        assertEquals(Pair.of("app", "1.0"), ReleaseBundleUtils.extractReleaseBundleNameAndVersionFromIntransitPath(inTransit));
        // A path with nothing after the version, and a path outside the _intransit repository, are
        // both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () ->
                ReleaseBundleUtils.extractTargetPathFromIntransitPath(RepoPathFactory.create("_intransit", "app/1.0")));
        assertThrows(IllegalArgumentException.class, () ->
                ReleaseBundleUtils.extractTargetPathFromIntransitPath(RepoPathFactory.create("libs", "app/1.0/a.jar")));
    }

    /**
     * Records each callback as a fixed label, with the failure label followed by its message, into
     * the shared events list; it is annotated as a Spring component so the program's context can
     * find it.
     */
    @Component
    static class RecordingReleaseBundleInterceptor implements ReleaseBundleInterceptor {
        @Override
        public void onAfterCloseTransaction(ReleaseBundleModel releaseBundleModel) {
            events.add("closed");
        }

        @Override
        public void onDeleteReleaseBundleRequestStarted(ReleaseBundleModel releaseBundleModel) {
            events.add("started");
        }

        @Override
        public void onDeleteReleaseBundleRequestCompleted(ReleaseBundleModel releaseBundleModel) {
            events.add("completed");
        }

        @Override
        public void onDeleteReleaseBundleRequestFailed(ReleaseBundleModel releaseBundleModel, String errorMessage) {
            events.add("failed " + errorMessage);
        }
    }
}
