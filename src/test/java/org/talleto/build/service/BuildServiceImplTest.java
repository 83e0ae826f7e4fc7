/*
 * Starts one program with two build-info and two generic repositories, deploys artifact files and
 * three build-info JSON files for build "app", and checks what the build services derive from
 * them. Builds are created only by deploying JSON into a BuildInfo repository, and the tests rely
 * on deploy, undeploy and copy keeping the build index in step with those files. The build helper
 * writes the JSON from a number, a start, statuses and one module; deploy returns the SHA-1 of the
 * stored bytes so modules can name artifacts by checksum. All tests share the program and its
 * data, and some add or remove files, so their assertions use build names and numbers that the
 * others leave alone.
 */
package org.talleto.build.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfrog.build.api.BuildWrapper;
import com.jfrog.build.model.BuildRun;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.jfrog.build.api.Build;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.AddonsManager;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.build.BuildService;
import org.talleto.build.addon.ArtifactBuildAddon;
import org.talleto.build.addon.BuildAddon;
import org.talleto.build.model.ArtifactoryBuildArtifact;
import org.talleto.build.model.ProducedBy;
import org.talleto.build.model.UsedBy;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.aql.sql.builder.query.sql.type.BasicSqlGenerator;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.security.SecurityService;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.talleto.util.UnsupportedByLicenseException;

/**
 * Builds stored as build-info JSON files in a build-info repository, indexed into the build tables,
 * and found again by the build service, the builds queries and the build addons.
 */
class BuildServiceImplTest {
    static final String BUILDS = "artifactory-build-info";
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static InternalBuildService buildService;
    /**
     * Both libs/app/app-1.jar and mirror/copies/app-1.jar are deployed from "app jar 1", so this
     * checksum matches two stored files.
     */
    static String jarSha1;
    /**
     * Only libs/lib/dep.jar has this content, so a lookup by it has exactly one answer.
     */
    static String depSha1;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        repositoryService = program.bean(InternalRepositoryService.class);
        buildService = program.bean(InternalBuildService.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create(BUILDS, RepoType.BuildInfo), LocalRepoConfig.create("proj-build-info", RepoType.BuildInfo),
                LocalRepoConfig.create("libs", RepoType.Generic),
                LocalRepoConfig.create("mirror", RepoType.Generic)), false);
        jarSha1 = deploy("libs", "app/app-1.jar", "app jar 1");
        deploy("mirror", "copies/app-1.jar", "app jar 1");
        depSha1 = deploy("libs", "lib/dep.jar", "dependency");
        deploy("libs", "other/notes.txt", "notes");
        PropertiesService properties = program.bean(PropertiesService.class);
        // Tags the mirror copy with build.name app and build.number 1, marking it as the file that
        // build 1 produced.
        for (String path : List.of("copies/app-1.jar")) {
            properties.addProperties(RepoPathFactory.create("mirror", path), "build.name", List.of("app"), false);
            properties.addProperties(RepoPathFactory.create("mirror", path), "build.number", List.of("1"), false);
        }
        // notes.txt gets the same tags, but build 1 records a checksum of other content for it, so
        // it can be found only by these properties and its name.
        properties.addProperties(RepoPathFactory.create("libs", "other/notes.txt"), "build.name", List.of("app"), false);
        properties.addProperties(RepoPathFactory.create("libs", "other/notes.txt"), "build.number", List.of("1"), false);
        // The file name holds the number and the start in epoch milliseconds: 2024-01-01T10:00Z is
        // 1704067200000 plus 10 hours (36000000 ms), giving 1704103200000, the value checked
        // later. Build 1 lists app-1.jar, notes.txt and the compile-scope dependency.
        deploy(BUILDS, "app/1-1704103200000.json", build("1", "2024-01-01T10:00:00.000+0000", "[]",
                "{\"id\":\"m1\",\"artifacts\":[{\"name\":\"app-1.jar\",\"sha1\":\"" + jarSha1 + "\"},"
                        + "{\"name\":\"notes.txt\",\"sha1\":\"" + DigestUtils.sha1Hex("never stored") + "\"}],"
                        + "\"dependencies\":[{\"id\":\"org:dep:1\",\"sha1\":\"" + depSha1 + "\",\"scopes\":[\"compile\"]}]}"));
        // Build 2 has a Released status into libs and produces the same jar, so
        // retrieveProducedBuilds for jarSha1 finds builds 1 and 2.
        deploy(BUILDS, "app/2-1706781600000.json", build("2", "2024-02-01T10:00:00.000+0000",
                "[{\"status\":\"Released\",\"repository\":\"libs\",\"timestamp\":\"2024-02-02T10:00:00.000+0000\"}]",
                "{\"id\":\"m2\",\"artifacts\":[{\"name\":\"app-1.jar\",\"sha1\":\"" + jarSha1 + "\"}]}"));
        // Build 3 gives its start as epoch milliseconds, 1709287200000, which is
        // 2024-03-01T10:00Z; as the newest start it is what LATEST returns.
        deploy(BUILDS, "app/3-1709287200000.json", build("3", "1709287200000", "[]", "{\"id\":\"m3\"}"));
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Fails the test at once if the deploy reports an error, then hashes exactly the bytes that
     * were stored.
     */
    static String deploy(String repo, String path, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        assertFalse(repositoryService.deploy(RepoPathFactory.create(repo, path), new ByteArrayInputStream(bytes)).isError());
        return DigestUtils.sha1Hex(bytes);
    }

    /**
     * The env property is set to the build number, so a read-back value of "1" shows the
     * properties of build 1 were kept.
     */
    static String build(String number, String started, String statuses, String module) {
        return "{\"version\":\"1.0.1\",\"name\":\"app\",\"number\":\"" + number + "\",\"started\":\"" + started
                + "\",\"url\":\"http://ci/app/" + number + "\",\"properties\":{\"env\":\"" + number + "\"},"
                + "\"statuses\":" + statuses + ",\"modules\":[" + module + "]}";
    }

    @Test
    void storedBuildInfoFilesAreIndexedAndFoundByNameNumberAndStatus() {
        Set<String> numbers = buildService.searchBuildsByNameInternally("app", BUILDS).stream()
                .map(BuildRun::getNumber).collect(Collectors.toSet());
        assertEquals(Set.of("1", "2", "3"), numbers);
        // A null start finds the run by name and number alone; the start in milliseconds also
        // matches, while a start of "1" matches no run and gives null.
        BuildRun first = program.bean(BuildService.class).getBuildRun("app", "1", null, BUILDS);
        assertEquals(1704103200000L, first.getStartedDate().getTime());
        assertEquals("http://ci/app/1", first.getCiUrl());
        assertNull(first.getReleaseStatus());
        assertEquals("1", program.bean(BuildService.class)
                .getBuildRun("app", "1", "1704103200000", BUILDS).getNumber());
        assertNull(program.bean(BuildService.class).getBuildRun("app", "1", "1", BUILDS));

        // Only build 2 has the Released status, and no build has Staged, so that lookup gives
        // null.
        assertEquals("3", buildService.getLatestBuildByNameAndStatus("app", BUILDS, "LATEST").getBuild().getNumber());
        BuildWrapper released = buildService.getLatestBuildByNameAndStatus("app", BUILDS, "Released");
        assertEquals("2", released.getBuild().getNumber());
        assertEquals("Released", released.getBuild().getStatuses().getFirst().getStatus());
        assertNull(buildService.getLatestBuildByNameAndStatus("app", BUILDS, "Staged"));
        Build one = buildService.getLatestBuildByNameAndNumberInternally("app", "1", BUILDS).getBuild();
        assertEquals("m1", one.getModules().getFirst().getId());
        assertEquals("1", one.getProperties().getProperty("env"));
        assertNull(buildService.getLatestBuildByNameAndNumberInternally("app", "9", BUILDS));

        // the run goes with its file
        deploy(BUILDS, "app/9-1709287200000.json", build("9", "2024-03-01T10:00:00.000+0000", "[]", "{\"id\":\"m9\"}"));
        assertEquals("9", buildService.getLatestBuildByNameAndNumberInternally("app", "9", BUILDS).getBuild().getNumber());
        assertFalse(repositoryService.undeploy(RepoPathFactory.create(BUILDS, "app/9-1709287200000.json")).isError());
        assertNull(buildService.getLatestBuildByNameAndNumberInternally("app", "9", BUILDS));
        // a copied file is indexed where it lands
        assertFalse(repositoryService.copy(RepoPathFactory.create(BUILDS, "app/1-1704103200000.json"),
                RepoPathFactory.create("proj-build-info", "app/1-1704103200000.json"), false, false, false).isError());
        assertEquals("1", buildService.getLatestBuildByNameAndStatus("app", "proj-build-info", "LATEST").getBuild().getNumber());
        // Undeploying the folder removes the copied file, and its run leaves the index with it.
        repositoryService.undeploy(RepoPathFactory.create("proj-build-info", "app/"));
        assertNull(buildService.getLatestBuildByNameAndStatus("app", "proj-build-info", "LATEST"));
        // a file that is no build is stored, not indexed
        deploy(BUILDS, "app/broken.json", "{\"name\":\"app\"}");
        // The JSON has no number, so it is not indexed; the count is 3 because build 9 was already
        // undeployed.
        assertEquals(3, buildService.searchBuildsByNameInternally("app", BUILDS).size());
    }

    @Test
    void buildArtifactsAreTheStoredFilesWithTheirChecksumPreferringTheBuildsOwn() {
        BuildWrapper one = buildService.getLatestBuildByNameAndNumberInternally("app", "1", BUILDS);
        // Two files carry jarSha1, and the mirror copy, which has the build's properties, is
        // chosen; naming libs in the third argument, or mirror in the fourth, yields the libs file
        // instead.
        assertEquals(Set.of("mirror:copies/app-1.jar"), paths(buildService.getBuildArtifactsFileInfos(one, false, null, null)));
        assertEquals(Set.of("libs:app/app-1.jar"), paths(buildService.getBuildArtifactsFileInfos(one, false, List.of("libs"), null)));
        assertEquals(Set.of("libs:app/app-1.jar"), paths(buildService.getBuildArtifactsFileInfos(one, false, null, List.of("mirror"))));
        // by the build properties and the name when no stored file has the checksum
        assertEquals(Set.of("mirror:copies/app-1.jar", "libs:other/notes.txt"),
                paths(buildService.getBuildArtifactsFileInfos(one, true, null, null)));
        // Counts artifacts rather than paths, since paths drops those without file info and would
        // hide notes.txt.
        assertEquals(2, buildService.getBuildArtifactsFileInfos(one, false, null, null).size(),
                "an artifact without a stored file comes without file info");

        Map<String, RepoPath> bySha1 = buildService.getFileNodesBySha1(List.of(depSha1, DigestUtils.sha1Hex("none")));
        // Checksums with no stored file are simply absent from the map.
        assertEquals(Map.of(depSha1, RepoPathFactory.create("libs", "lib/dep.jar")), bySha1);
    }

    /**
     * Turns each artifact's file into "repo:path" and skips artifacts with no file info.
     */
    static Set<String> paths(Set<ArtifactoryBuildArtifact> artifacts) {
        return artifacts.stream().map(ArtifactoryBuildArtifact::getFileInfo).filter(java.util.Objects::nonNull)
                .map(FileInfo::getRepoPath).map(RepoPath::toString).collect(Collectors.toSet());
    }

    @Test
    void buildsUsingOrProducingAFileAreFoundByItsChecksum() {
        // The returned streams are closed through try-with-resources.
        try (Stream<UsedBy> using = buildService.retrieveDependantBuilds(depSha1, null)) {
            List<UsedBy> users = using.toList();
            assertEquals(1, users.size());
            UsedBy usedBy = users.getFirst();
            // The start is reported as epoch milliseconds, matching the file name of build 1.
            assertEquals(List.of("app", "1", "m1", "compile", "1704103200000", BUILDS), List.of(usedBy.getName(),
                    usedBy.getNumber(), usedBy.getModuleID(), usedBy.getScope(), usedBy.getStarted(), usedBy.getBuildRepo()));
        }
        // No artifact in the JSON records an md5, so an md5 that matches stored content still
        // finds no build.
        try (Stream<ProducedBy> producing = buildService.retrieveProducedBuilds("not-a-sha1", DigestUtils.md5Hex("app jar 1"))) {
            // found by md5 only when the artifact recorded it
            assertEquals(0, producing.count());
        }
        try (Stream<ProducedBy> producing = buildService.retrieveProducedBuilds(jarSha1, null)) {
            // toMap throws on a duplicate number, so this also checks that each build is reported
            // once; String.valueOf turns build 1's missing status into "null".
            Map<String, String> statusByNumber = producing.collect(Collectors.toMap(ProducedBy::getNumber,
                    produced -> String.valueOf(produced.getReleaseStatus())));
            assertEquals(Map.of("1", "null", "2", "Released"), statusByNumber);
        }
        // a dependants lookup running on another thread keeps its inner joins to itself
        BasicSqlGenerator.setUseInnerJoin(true);
        try {
            assertEquals(2, CompletableFuture.supplyAsync(() -> {
                try (Stream<ProducedBy> producing = buildService.retrieveProducedBuilds(jarSha1, null)) {
                    return producing.count();
                }
            }).join());
        } finally {
            BasicSqlGenerator.setUseInnerJoin(false);
        }
        // Unknown checksums give an empty stream rather than an error.
        assertEquals(0, buildService.retrieveDependantBuilds("x", "y").count());
    }

    @Test
    void buildAddonIsRefusedWithoutLicenceAndSoIsTheBuildsDiff() {
        AddonsManager addons = program.bean(AddonsManager.class);
        assertThrows(UnsupportedByLicenseException.class, () -> addons.addonByType(BuildAddon.class));
        ArtifactBuildAddon artifactBuildAddon = addons.addonByType(ArtifactBuildAddon.class);
        // The artifact build addon works without the licence and reads build 2's release status.
        assertEquals("Released", artifactBuildAddon.getBuildRun("app", "2", null, BUILDS).getReleaseStatus());
        Build one = buildService.getLatestBuildByNameAndNumberInternally("app", "1", BUILDS).getBuild();
        Build two = buildService.getLatestBuildByNameAndNumberInternally("app", "2", BUILDS).getBuild();
        // the diff maps artifacts to stored files through the build addon
        assertThrows(UnsupportedByLicenseException.class, () -> artifactBuildAddon.getBuildsDiff(one, two));
    }

    @Test
    void buildPermissionsAreThoseOfTheBuildInfoFiles() {
        // Here the start is given as the ISO date from the JSON and is accepted; a start of "1"
        // matches no run of build 1.
        assertTrue(buildService.isBuildBasicRead("app", "1", "2024-01-01T10:00:00.000+0000", BUILDS));
        assertFalse(buildService.isBuildBasicRead("app", "1", "1", BUILDS), "no run started then");
        assertTrue(buildService.canDeleteBuildName("app", BUILDS));
        // Creates an enabled user "eve" with no groups, then authenticates as her, so she holds no
        // rights on the build-info files.
        program.bean(AccessService.class).getAccessClient().cachedUsers().createUser(UserWithGroups.builder()
                .username("eve").status(UserStatus.ENABLED).groups(List.of()).build(), "eve-pw", Set.of());
        try {
            SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                    .authenticate(new UsernamePasswordAuthenticationToken("eve", "eve-pw")));
            assertFalse(buildService.isBuildBasicRead("app", "1", null, BUILDS));
            assertFalse(buildService.canDeleteBuildName("app", BUILDS));
        } finally {
            // Restores the admin in finally so that tests running afterwards on this thread are
            // not left as eve.
            program.bean(SecurityService.class).authenticateAsAdmin();
        }
    }

    @Test
    void retentionDeletesTheRunAndOnRequestItsArtifacts() {
        // Builds "lib" 1 and 2 both list lib-1.jar; replace swaps only the quoted name value,
        // since the CI URL holds app without quotes.
        String libSha1 = deploy("libs", "lib/lib-1.jar", "lib jar 1");
        String module = "{\"id\":\"lib\",\"artifacts\":[{\"name\":\"lib-1.jar\",\"sha1\":\"" + libSha1 + "\"}]}";
        deploy(BUILDS, "lib/1-1.json", build("1", "1", "[]", module).replace("\"app\"", "\"lib\""));
        deploy(BUILDS, "lib/2-2.json", build("2", "2", "[]", module).replace("\"app\"", "\"lib\""));
        BasicStatusHolder status = new BasicStatusHolder();
        BuildService builds = program.bean(BuildService.class);
        // With false, the run and its JSON file go but lib-1.jar stays; the same status holder is
        // reused, so an error here would still show at the next check.
        buildService.deleteBuildNumberByRetention(builds.getBuildRun("lib", "2", "2", BUILDS), false, false, status);
        assertFalse(status.isError(), status.getStatusMsg());
        assertFalse(repositoryService.exists(RepoPathFactory.create(BUILDS, "lib/2-2.json")));
        assertNull(builds.getBuildRun("lib", "2", null, BUILDS));
        assertTrue(repositoryService.exists(RepoPathFactory.create("libs", "lib/lib-1.jar")));

        // With true, deleting build 1 also deletes lib-1.jar, which the removed build 2 listed
        // too.
        buildService.deleteBuildNumberByRetention(builds.getBuildRun("lib", "1", null, BUILDS), true, false, status);
        assertFalse(status.isError(), status.getStatusMsg());
        assertEquals(Set.of(), buildService.searchBuildsByNameInternally("lib", BUILDS));
        assertFalse(repositoryService.exists(RepoPathFactory.create("libs", "lib/lib-1.jar")));
    }
}
