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

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.common.status.StatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.system.SystemRepos;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.test.TestProgram;

class RepositoryServiceImplTest {
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static PropertiesService propertiesService;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        repositoryService = program.bean(InternalRepositoryService.class);
        propertiesService = program.bean(PropertiesService.class);
        LocalRepoConfig libs = LocalRepoConfig.create("libs-local", RepoType.Generic);
        libs.getBaseConfig().setExcludesPattern("**/*.secret");
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(libs,
                LocalRepoConfig.create("move-target", RepoType.Generic),
                LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static InputStream text(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(RepoPath repoPath) throws IOException {
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(repoPath)) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void deployedFileReadsBackWithChecksumsAndProperties() throws IOException {
        RepoPath path = RepoPathFactory.create("libs-local", "org/acme/app-1.0.txt");
        StatusHolder status = repositoryService.deploy(path, text("hello storage"));
        assertFalse(status.isError(), status.getStatusMsg());
        propertiesService.addProperties(path, "build.name", List.of("app", "nightly"), false);

        FileInfo info = repositoryService.getFileInfo(path);
        byte[] content = "hello storage".getBytes(StandardCharsets.UTF_8);
        assertEquals(DigestUtils.sha1Hex(content), info.getSha1());
        assertEquals(DigestUtils.sha256Hex(content), info.getSha2());
        assertEquals(DigestUtils.md5Hex(content), info.getMd5());
        assertEquals(content.length, info.getSize());
        assertEquals("hello storage", read(path));
        assertEquals(Set.of("app", "nightly"), propertiesService.getProperties(path).get("build.name"));
        assertTrue(repositoryService.existsBySha1(info.getSha1()));
        List<ItemInfo> children = repositoryService.getChildrenStream(RepoPathFactory.create("libs-local", "org/acme/")).toList();
        assertEquals(List.of(path), children.stream().map(ItemInfo::getRepoPath).toList());
        assertTrue(repositoryService.getItemInfo(RepoPathFactory.create("libs-local", "org")).isFolder());

        // a second deploy replaces the content and keeps the properties
        assertFalse(repositoryService.deploy(path, text("hello again")).isError());
        assertEquals("hello again", read(path));
        assertEquals(DigestUtils.sha1Hex("hello again"), repositoryService.getFileInfo(path).getSha1());
        assertEquals(Set.of("app", "nightly"), propertiesService.getProperties(path).get("build.name"));
    }

    @Test
    void deployIsRefusedOutsideLocalRepositoriesAndPatterns() {
        assertTrue(repositoryService.getItemInfo(RepoPathFactory.create("move-target", "")).isFolder(),
                "the root folder is created with the repository");
        assertEquals(404, repositoryService.deploy(RepoPathFactory.create("nowhere", "a.txt"), text("x")).getStatusCode());
        StatusHolder excluded = repositoryService.deploy(RepoPathFactory.create("libs-local", "keys/app.secret"), text("x"));
        assertEquals(403, excluded.getStatusCode());
        assertFalse(repositoryService.exists(RepoPathFactory.create("libs-local", "keys/app.secret")));
        assertThrows(ItemNotFoundRuntimeException.class,
                () -> repositoryService.getFileInfo(RepoPathFactory.create("libs-local", "keys/app.secret")));
        assertNull(repositoryService.repositoryByKey("nowhere"));
        assertEquals("libs-local", repositoryService.localOrFederatedRepositoryByKey("libs-local").getKey());
    }
}
