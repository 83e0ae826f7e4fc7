/*
 * Creates three generic repositories, adds "libs" to project "proj", and deploys the same content
 * under three different paths so all three files share one SHA-1. The fill helper asks
 * BuildDependencyService to fill in the repository key and path for a dependency with that SHA-1
 * and for one whose content was never stored, and the tests check which of the matching files it
 * picked for a given promotion repository and build-info repository. The numbers in the test
 * comments are the weights those comments give to each kind of match.
 */
package org.talleto.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.server.LocalProjects;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.build.ModuleDependency;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

class BuildDependencyServiceTest {
    static TestProgram program;
    /**
     * DigestUtils hashes the string as UTF-8, so this equals the checksum of every file deployed
     * in start from the same text.
     */
    static String sha1 = DigestUtils.sha1Hex("shared dependency");

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("libs", RepoType.Generic),
                LocalRepoConfig.create("mirror", RepoType.Generic), LocalRepoConfig.create("promoted", RepoType.Generic)), false);
        ((LocalProjects) program.bean(AccessService.class).getAccessClient().cachedGrpcProject())
                .createProject(ProjectEntity.builder().projectKey("proj").name("proj").build());
        // Puts "libs" into "proj" with the DEV environment, which is what lets
        // "libs/a/other-name.jar" win for the "proj-build-info" build repository.
        program.bean(ProjectsService.class).addProjectRepository("libs", "proj", Set.of("DEV"));
        InternalRepositoryService repositoryService = program.bean(InternalRepositoryService.class);
        // Only "mirror/b/dep.jar" carries the dependency's name; the other two match by checksum
        // alone.
        for (String path : List.of("libs/a/other-name.jar", "mirror/b/dep.jar", "promoted/c/anything.jar")) {
            repositoryService.deploy(RepoPathFactory.create(path), new ByteArrayInputStream(
                    "shared dependency".getBytes(StandardCharsets.UTF_8)));
        }
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static ModuleDependency dependency(String name, String sha1) {
        ModuleDependency dependency = new ModuleDependency();
        dependency.setName(name);
        dependency.setSha1(sha1);
        return dependency;
    }

    /**
     * Fills two dependencies at once and returns "repoKey/path" of the one that has a stored file;
     * had nothing been chosen, the result would read "null/null".
     */
    static String fill(Optional<String> promotionRepo, String buildRepo) {
        ModuleDependency dependency = dependency("dep.jar", sha1);
        // This checksum belongs to no stored file, so the service must leave this dependency
        // without a repository.
        ModuleDependency missing = dependency("gone.jar", DigestUtils.sha1Hex("never stored"));
        program.bean(BuildDependencyService.class).populateDependenciesRepoPathData(List.of(dependency, missing),
                promotionRepo, buildRepo);
        assertNull(missing.getRepoKey(), "a dependency without a stored file is left as it is");
        return dependency.getRepoKey() + "/" + dependency.getPath();
    }

    @Test
    void dependenciesTakeTheStoredFileClosestToTheBuild() {
        // the build's project (2) and the name (1) add up and beat the project alone
        assertEquals("mirror/b/dep.jar", fill(Optional.empty(), "artifactory-build-info"));
        // in project "proj": its repository (2) beats the name (1); the promotion target (4) beats both
        assertEquals("libs/a/other-name.jar", fill(Optional.empty(), "proj-build-info"));
        assertEquals("promoted/c/anything.jar", fill(Optional.of("promoted"), "proj-build-info"));
        // promotion target in the build's project (6) beats project and name (3)
        assertEquals("promoted/c/anything.jar", fill(Optional.of("promoted"), "artifactory-build-info"));
    }

    @Test
    void thePromotionTargetComesBeforeTheProjectAndTheName() {
        InternalRepositoryService repositoryService = program.bean(InternalRepositoryService.class);
        // Uses different content from start, so these two files match only this test's dependency
        // and leave the first test's choices unchanged.
        for (String path : List.of("libs/d/dep2.jar", "promoted/e/other.jar")) {
            repositoryService.deploy(RepoPathFactory.create(path), new ByteArrayInputStream(
                    "second dependency".getBytes(StandardCharsets.UTF_8)));
        }
        ModuleDependency dependency = dependency("dep2.jar", DigestUtils.sha1Hex("second dependency"));
        program.bean(BuildDependencyService.class).populateDependenciesRepoPathData(List.of(dependency),
                Optional.of("promoted"), "proj-build-info");
        // the promotion target alone (4) beats the build's project and the name together (3)
        assertEquals("promoted/e/other.jar", dependency.getRepoKey() + "/" + dependency.getPath());
    }
}
