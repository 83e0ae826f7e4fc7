/*
 * Starts the program with a local Maven repository and a generic one and checks pom generation on
 * deployed archives. Each test builds an archive in memory with jar, stores it with deploy, runs
 * generateAndDeployPom on its path and reads the result back with read. A jar with pom.properties
 * gets a generated pom beside it, and an archive with a packed pom.xml gets that file as it is.
 * The helper refuses non-Maven repositories, non-archives and missing files.
 */
package org.talleto.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.http.BadRequestException;
import org.talleto.exception.http.NotFoundException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.test.TestProgram;

/**
 * Pom generation for a jar deployed to a local Maven repository of the started program.
 */
class MavenServiceHelperTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    /**
     * Fetched once at start and shared by the helpers and tests.
     */
    static InternalRepositoryService repositoryService;
    static MavenServiceHelper helper;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        repositoryService = program.bean(InternalRepositoryService.class);
        helper = program.bean(MavenServiceHelper.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("libs-maven", RepoType.Maven),
                LocalRepoConfig.create("files-local", RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Builds a jar holding one class entry plus the given entry with its UTF-8 text.
     */
    static byte[] jar(String entry, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("org/acme/Tool.class"));
            jar.write(new byte[]{1, 2, 3});
            jar.putNextEntry(new JarEntry(entry));
            jar.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Read after the try block because closing the JarOutputStream writes the archive's
        // central directory; without it the bytes would not be a readable jar.
        return bytes.toByteArray();
    }

    static RepoPath deploy(String repoKey, String path, byte[] content) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        // A failed deploy fails the test here rather than later, inside pom generation.
        assertFalse(repositoryService.deploy(repoPath, new ByteArrayInputStream(content)).isError());
        return repoPath;
    }

    static String read(String repoKey, String path) throws IOException {
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(RepoPathFactory.create(repoKey, path))) {
            return new String(handle.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void pomIsGeneratedFromThePomPropertiesOfAJarAndDeployedBesideIt() throws Exception {
        deploy("libs-maven", "org/acme/tool/1.2/tool-1.2.jar", jar("META-INF/maven/org.acme/tool/pom.properties",
                "groupId=org.acme\nartifactId=tool\nversion=1.2\n"));
        // The pom takes the jar's name with a .pom extension in the same folder: tool-1.2.jar
        // gives tool-1.2.pom.
        helper.generateAndDeployPom("libs-maven", "org/acme/tool/1.2/tool-1.2.jar");
        String pom = read("libs-maven", "org/acme/tool/1.2/tool-1.2.pom");
        assertTrue(pom.contains("<groupId>org.acme</groupId>") && pom.contains("<artifactId>tool</artifactId>")
                && pom.contains("<version>1.2</version>"), pom);
    }

    @Test
    void pomPackedInAWarIsDeployedAsItIsUnderItsOwnCoordinates() throws Exception {
        String packed = "<project><parent><groupId>org.acme</groupId><version>3.0</version></parent>"
                + "<artifactId>webapp</artifactId><packaging>war</packaging></project>";
        // The war sits in drop/ under a name unrelated to its coordinates.
        deploy("libs-maven", "drop/app.war", jar("META-INF/maven/org.acme/webapp/pom.xml", packed));
        helper.generateAndDeployPom("libs-maven", "drop/app.war");
        // The packed pom gives artifactId webapp and, through its parent, version 3.0, so the file
        // lands at drop/webapp-3.0.pom with its text unchanged.
        assertEquals(packed, read("libs-maven", "drop/webapp-3.0.pom"));
    }

    @Test
    void refusesOtherRepositoriesNonArchivesAndMissingFiles() throws Exception {
        deploy("files-local", "tool.jar", jar("META-INF/maven/org.acme/tool/pom.properties",
                "groupId=org.acme\nartifactId=tool\nversion=1.0\n"));
        // The jar itself is valid, so the BadRequestException comes from the generic repository
        // type.
        assertThrows(BadRequestException.class, () -> helper.generateAndDeployPom("files-local", "tool.jar"));
        assertThrows(NotFoundException.class, () -> helper.generateAndDeployPom("no-such-repo", "tool.jar"));
        // notes.txt was never deployed, yet it gets BadRequestException, while a missing jar gets
        // NotFoundException.
        assertThrows(BadRequestException.class, () -> helper.generateAndDeployPom("libs-maven", "notes.txt"));
        assertThrows(NotFoundException.class, () -> helper.generateAndDeployPom("libs-maven", "org/missing-1.0.jar"));
    }
}
