/*
 * Integration tests that run the internal repository service inside a started test program and
 * check deploys, read-back, checksums, properties, exclude patterns, copy, move, undeploy, live
 * config changes and repository removal. The static program, service and properties service are
 * set up once per class and shared by every test. RecordingInterceptor writes its hook calls into
 * the shared events list and refuses some operations by path or name. Tests clear that list just
 * before the operation whose hooks they compare. Each test uses its own paths or repository keys,
 * so the outcome does not depend on the order the tests run in.
 */
package org.talleto.repo.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.security.SecurityService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.common.status.StatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.system.SystemRepos;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.test.TestProgram;

class RepositoryServiceImplTest {
    /**
     * Static so the interceptor bean, which the tests never hold a reference to, can append to it.
     * A copy-on-write list lets hooks append while a failure message reads it through
     * events::toString.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static PropertiesService propertiesService;

    /**
     * The temp directory is injected into the static setup, so the whole class shares one fresh
     * home directory.
     */
    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        repositoryService = program.bean(InternalRepositoryService.class);
        // only an admin may create repositories
        program.bean(SecurityService.class).authenticateAsAdmin();
        propertiesService = program.bean(PropertiesService.class);
        // The excludes pattern on libs-local makes any deploy of a .secret file fail with 403,
        // which deployIsRefusedOutsideLocalRepositoriesAndPatterns checks.
        LocalRepoConfig libs = LocalRepoConfig.create("libs-local", RepoType.Generic);
        libs.getBaseConfig().setExcludesPattern("**/*.secret");
        // The trash repository is created here so that the undeploy test can read deleted items
        // back from it.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(libs,
                LocalRepoConfig.create("move-target", RepoType.Generic),
                LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        SecurityContextHolder.clearContext();
        program.close();
    }

    /**
     * Wraps the UTF-8 bytes of the text in an in-memory stream for deploy.
     */
    static InputStream text(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(RepoPath repoPath) throws IOException {
        // Try-with-resources closes the handle even when reading fails.
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(repoPath)) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void deployedFileReadsBackWithChecksumsAndProperties() throws IOException {
        RepoPath path = RepoPathFactory.create("libs-local", "org/acme/app-1.0.txt");
        // The status is checked rather than an exception, because deploy reports refusals through
        // its status.
        StatusHolder status = repositoryService.deploy(path, text("hello storage"));
        assertFalse(status.isError(), status.getStatusMsg());
        propertiesService.addProperties(path, "build.name", List.of("app", "nightly"), false);

        FileInfo info = repositoryService.getFileInfo(path);
        byte[] content = "hello storage".getBytes(StandardCharsets.UTF_8);
        // The expected checksums are computed here with commons-codec over the same bytes,
        // independently of the service.
        assertEquals(DigestUtils.sha1Hex(content), info.getSha1());
        assertEquals(DigestUtils.sha256Hex(content), info.getSha2());
        assertEquals(DigestUtils.md5Hex(content), info.getMd5());
        assertEquals(content.length, info.getSize());
        assertEquals("hello storage", read(path));
        // Property values come back as a set, so the order of the two values is not compared.
        assertEquals(Set.of("app", "nightly"), propertiesService.getProperties(path).get("build.name"));
        assertTrue(repositoryService.existsBySha1(info.getSha1()));
        // Listing org/acme/ must return just the single deployed file.
        List<ItemInfo> children = repositoryService.getChildrenStream(RepoPathFactory.create("libs-local", "org/acme/")).toList();
        assertEquals(List.of(path), children.stream().map(ItemInfo::getRepoPath).toList());
        // The intermediate folder org is never deployed on its own; the file deploy is expected to
        // create it.
        assertTrue(repositoryService.getItemInfo(RepoPathFactory.create("libs-local", "org")).isFolder());

        // a second deploy replaces the content and keeps the properties
        assertFalse(repositoryService.deploy(path, text("hello again")).isError());
        assertEquals("hello again", read(path));
        // sha1Hex of a String hashes its UTF-8 bytes, matching what text() deployed.
        assertEquals(DigestUtils.sha1Hex("hello again"), repositoryService.getFileInfo(path).getSha1());
        assertEquals(Set.of("app", "nightly"), propertiesService.getProperties(path).get("build.name"));
    }

    @Test
    void deployIsRefusedOutsideLocalRepositoriesAndPatterns() {
        assertTrue(repositoryService.getItemInfo(RepoPathFactory.create("move-target", "")).isFolder(),
                "the root folder is created with the repository");
        // The repository key nowhere is not configured, so deploy answers 404.
        assertEquals(404, repositoryService.deploy(RepoPathFactory.create("nowhere", "a.txt"), text("x")).getStatusCode());
        StatusHolder excluded = repositoryService.deploy(RepoPathFactory.create("libs-local", "keys/app.secret"), text("x"));
        assertEquals(403, excluded.getStatusCode());
        assertFalse(repositoryService.exists(RepoPathFactory.create("libs-local", "keys/app.secret")));
        assertThrows(ItemNotFoundRuntimeException.class,
                () -> repositoryService.getFileInfo(RepoPathFactory.create("libs-local", "keys/app.secret")));
        // Looking up an unknown key returns null rather than throwing.
        assertNull(repositoryService.repositoryByKey("nowhere"));
        assertEquals("libs-local", repositoryService.localOrFederatedRepositoryByKey("libs-local").getKey());
    }

    @Test
    void moveCopyAndUndeployRunTheStorageInterceptors() throws IOException {
        RepoPath folder = RepoPathFactory.create("libs-local", "tree/");
        repositoryService.deploy(RepoPathFactory.create("libs-local", "tree/x.txt"), text("x"));
        repositoryService.deploy(RepoPathFactory.create("libs-local", "tree/sub/y.txt"), text("y"));
        propertiesService.addProperties(folder, "team", List.of("core"), false);
        // Cleared after setup so that hook calls from the two deploys above are not counted.
        events.clear();

        // Copying the folder is expected to copy the whole subtree and the folder's own
        // properties.
        MoveMultiStatusHolder copied = repositoryService.copy(folder, RepoPathFactory.create("move-target", "copy/"),
                false, false, false);
        assertFalse(copied.isError(), copied.getStatusMsg());
        assertEquals("y", read(RepoPathFactory.create("move-target", "copy/sub/y.txt")));
        assertEquals(Set.of("core"), propertiesService.getProperties(RepoPathFactory.create("move-target", "copy")).get("team"));
        // contains is used instead of an exact list, because a copy also produces check events for
        // the copied items.
        assertTrue(events.contains("afterCopy libs-local:tree/sub/y.txt -> move-target:copy/sub/y.txt"), events::toString);

        events.clear();
        MoveMultiStatusHolder moved = repositoryService.move(RepoPathFactory.create("libs-local", "tree/x.txt"),
                RepoPathFactory.create("move-target", "moved/x.txt"), false, false, false, false);
        assertFalse(moved.isError(), moved.getStatusMsg());
        assertFalse(repositoryService.exists(RepoPathFactory.create("libs-local", "tree/x.txt")));
        assertEquals("x", read(RepoPathFactory.create("move-target", "moved/x.txt")));
        // Exact order expected: the check, then beforeMove, then the source delete's before hook,
        // then afterMove, then the source delete's after hook. The (move) suffix marks deletes
        // that belong to the move.
        assertEquals(List.of("check libs-local:tree/x.txt -> move-target:moved/x.txt",
                "beforeMove libs-local:tree/x.txt -> move-target:moved/x.txt", "beforeDelete libs-local:tree/x.txt (move)",
                "afterMove libs-local:tree/x.txt -> move-target:moved/x.txt", "afterDelete libs-local:tree/x.txt (move)"),
                events);

        events.clear();
        BasicStatusHolder undeployed = repositoryService.undeploy(folder);
        assertFalse(undeployed.isError(), undeployed.getStatusMsg());
        assertFalse(repositoryService.exists(folder));
        // All before hooks run first, parent before child, and the after hooks follow in the same
        // order. Event paths carry no trailing slash, even though the folder path was created with
        // one.
        assertEquals(List.of("beforeDelete libs-local:tree", "beforeDelete libs-local:tree/sub",
                "beforeDelete libs-local:tree/sub/y.txt", "afterDelete libs-local:tree", "afterDelete libs-local:tree/sub",
                "afterDelete libs-local:tree/sub/y.txt"), events);
        // the deleted items went to the trash repository, with the time and the user of the delete
        RepoPath trashed = RepoPathFactory.create(SystemRepos.TRASH_REPO_KEY, "libs-local/tree/sub/y.txt");
        // The trash path is the original repository key followed by the original path, inside the
        // trash repository.
        assertEquals("y", read(trashed));
        assertTrue(propertiesService.getProperties(trashed).keySet().containsAll(Set.of("trash.time", "trash.deletedBy")));
    }

    @Test
    void interceptorsRefuseAndTheStorageStaysUnchanged() {
        RepoPath kept = RepoPathFactory.create("libs-local", "keep/a.txt");
        repositoryService.deploy(kept, text("a"));
        BasicStatusHolder undeployed = repositoryService.undeploy(kept);
        // The interceptor refuses deletes under keep/ with 403, and the file must still exist
        // afterwards.
        assertEquals(403, undeployed.getStatusCode());
        assertTrue(repositoryService.exists(kept));

        MoveMultiStatusHolder moved = repositoryService.move(kept, RepoPathFactory.create("move-target", "forbidden/a.txt"),
                false, false, false, false);
        // The move target starts with forbidden/, so checkCopyMove rejects it, and neither the
        // source nor the target changes.
        assertTrue(moved.isError());
        assertTrue(repositoryService.exists(kept));
        assertFalse(repositoryService.exists(RepoPathFactory.create("move-target", "forbidden/a.txt")));

        StatusHolder rejected = repositoryService.deploy(RepoPathFactory.create("libs-local", "keep/refused.txt"), text("r"));
        // The file name starts with refused, so beforeCreate answers 409 and nothing is stored.
        assertEquals(409, rejected.getStatusCode());
        assertFalse(repositoryService.exists(RepoPathFactory.create("libs-local", "keep/refused.txt")));
    }

    @Test
    void liveRepositoriesFollowTheirConfigs() {
        RepositoryConfigService configs = program.bean(RepositoryConfigService.class);
        LocalRepoConfig changing = LocalRepoConfig.create("changing", RepoType.Generic);
        configs.bulkUpsertRepoConfigs(List.of(changing), false);
        assertFalse(repositoryService.deploy(RepoPathFactory.create("changing", "a.txt"), text("a")).isError());

        // The stored config is read back from the service and edited, instead of the local object
        // created above.
        changing = (LocalRepoConfig) repositoryService.getRepoConfigByKey("changing");
        changing.getBaseConfig().setExcludesPattern("**/*.txt");
        configs.bulkUpsertRepoConfigs(List.of(changing), false);
        // After the second upsert, a .txt deploy to the same live repository is refused with 403.
        assertEquals(403, repositoryService.deploy(RepoPathFactory.create("changing", "b.txt"), text("b")).getStatusCode());
        // The pattern-matching instanceof yields null when the descriptor is of another type, so
        // that case fails as a mismatch.
        assertEquals("**/*.txt", repositoryService.repositoryByKey("changing").getDescriptor() instanceof
                org.talleto.descriptor.repo.RepoBaseDescriptor descriptor ? descriptor.getExcludesPattern() : null);

        events.clear();
        BasicStatusHolder removed = repositoryService.removeRepository("changing");
        assertFalse(removed.isError(), removed.getStatusMsg());
        // Removing a repository fires only the whole-repository hook and no per-item delete hooks.
        assertEquals(List.of("afterRepositoryContentDelete changing"), events);
        assertNull(repositoryService.repositoryByKey("changing"));
        assertFalse(repositoryService.containsRealContent("changing"));
    }

    @Test
    void repositoryRemovalIsRefusedByTheInterceptors() {
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("guarded", RepoType.Generic)), false);
        repositoryService.deploy(RepoPathFactory.create("guarded", "g.txt"), text("g"));
        // assertDeleteRepoAllowed refuses the key guarded with 403, and the check after this one
        // expects the content and the repository to be untouched.
        assertEquals(403, repositoryService.removeRepository("guarded").getStatusCode());
        assertTrue(repositoryService.exists(RepoPathFactory.create("guarded", "g.txt")));
        assertTrue(repositoryService.existsByRepoKey("guarded"));
    }

    /**
     * Records the storage hooks; refuses deletes under "keep/", creates of "refused" files and moves into
     * "forbidden/".
     */
    @Component
    static class RecordingInterceptor extends StorageInterceptorAdapter {
        @Override
        public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
            // Matches on the item name, so any file whose name starts with refused is refused in
            // any folder and any repository.
            if (fsItem.getName().startsWith("refused")) {
                statusHolder.error("refused by test", 409, null);
            }
        }

        @Override
        public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
            // The (move) suffix lets the tests tell deletes triggered by a move apart from plain
            // undeploys.
            events.add("beforeDelete " + fsItem.getRepoPath() + (ctx.isTriggeredByMove() ? " (move)" : ""));
            // getPath is relative to the repository, so keep/ matches in every repository, not
            // only in libs-local.
            if (fsItem.getPath().startsWith("keep/")) {
                statusHolder.error("kept by test", 403, null);
            }
        }

        @Override
        public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
            events.add("afterDelete " + fsItem.getRepoPath() + (ctx.isTriggeredByMove() ? " (move)" : ""));
        }

        @Override
        public CopyMoveCheckResult checkCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
                MutableStatusHolder status) {
            // Every check is recorded before the decision. Targets under forbidden/ get REJECT and
            // all other targets get ALLOW.
            events.add("check " + sourceItem.getRepoPath() + " -> " + targetRepoPath);
            return targetRepoPath.getPath().startsWith("forbidden/") ? CopyMoveCheckResult.REJECT : CopyMoveCheckResult.ALLOW;
        }

        @Override
        public void beforeMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
                MutableStatusHolder statusHolder, Properties properties) {
            events.add("beforeMove " + sourceItem.getRepoPath() + " -> " + targetRepoPath);
        }

        @Override
        public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
            events.add("afterMove " + sourceItem.getRepoPath() + " -> " + targetItem.getRepoPath());
        }

        @Override
        public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
            // Only the key guarded is refused, so repository removals in other tests go through.
            if (repoKey.equals("guarded")) {
                status.error("guarded by test", 403, null);
            }
        }

        @Override
        public void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder) {
            events.add("afterRepositoryContentDelete " + repoKey);
        }

        @Override
        public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
            events.add("afterCopy " + sourceItem.getRepoPath() + " -> " + targetItem.getRepoPath());
        }
    }
}
