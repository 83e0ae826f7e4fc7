/*
 * Starts the program, signs in as admin, creates two generic local repositories and deploys four
 * small files with build.name and stamp properties, then runs queries against them. The queries
 * are built with the query builder API, written as query strings, and built through the VFS query
 * service, with the expected paths or counts worked out from the deployed data. The program and
 * the AQL service are static and shared by all tests.
 */
package org.talleto.aql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.security.SecurityService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;
import org.talleto.test.TestProgram;

class AqlServiceImplTest {
    static TestProgram program;
    static AqlService aqlService;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        aqlService = program.bean(AqlService.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("aql-local", RepoType.Generic), LocalRepoConfig.create("aql-other", RepoType.Generic)), false);
        // Data for all tests: app-1.0 (app, 100), app-2.0 (app, 900) and lib-1.0 (lib, 100) in
        // aql-local, and app-9 (other, 100) in aql-other.
        deploy("aql-local", "app/1.0/app-1.0.jar", "build.name", "app", "stamp", "100");
        deploy("aql-local", "app/2.0/app-2.0.jar", "build.name", "app", "stamp", "900");
        deploy("aql-local", "lib/lib-1.0.jar", "build.name", "lib", "stamp", "100");
        deploy("aql-other", "app/app-9.jar", "build.name", "other", "stamp", "100");
    }

    static void deploy(String repo, String path, String... properties) {
        RepoPath repoPath = RepoPathFactory.create(repo, path);
        program.bean(InternalRepositoryService.class).deploy(repoPath,
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)));
        // Properties come as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at properties[i + 1].
        for (int i = 0; i < properties.length; i += 2) {
            program.bean(PropertiesService.class).addProperties(repoPath, properties[i], List.of(properties[i + 1]), true);
        }
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static Set<String> paths(List<? extends AqlItem> rows) {
        // Each row becomes a "repo/path/name" string, and the set makes the checks independent of
        // row order.
        return rows.stream().map(row -> AqlUtils.fromAql(row).toPath()).collect(Collectors.toSet());
    }

    @Test
    void findsItemsByNameAndByProperty() {
        AqlApiItem byName = AqlApiItem.create().filter(AqlBase.and(AqlApiItem.repo().equal("aql-local"),
                AqlApiItem.name().matches("app-*.jar"), AqlApiItem.type().equal(AqlItemTypeEnum.file.signature)));
        assertEquals(Set.of("aql-local/app/1.0/app-1.0.jar", "aql-local/app/2.0/app-2.0.jar"),
                paths(aqlService.executeQueryEager(byName).getResults()));

        AqlApiItem byProperty = AqlApiItem.create().filter(
                AqlApiItem.property().property("build.name", AqlComparatorEnum.equals, "app"));
        // Only the two app files carry build.name=app; lib and other are left out.
        assertEquals(Set.of("aql-local/app/1.0/app-1.0.jar", "aql-local/app/2.0/app-2.0.jar"),
                paths(aqlService.executeQueryEager(byProperty).getResults()));

        // key and value of one "$and" group hold for the same property; numbers compare as numbers
        AqlApiItem sameProperty = AqlApiItem.createWithEmptyResults().filter(AqlBase.and(
                AqlApiItem.property().key().equal("stamp"), AqlApiItem.property().value().less(500L)))
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name());
        // Three files have stamp 100, which is below 500; app-2.0.jar, with 900, is the only file
        // left out.
        assertEquals(Set.of("aql-local/app/1.0/app-1.0.jar", "aql-local/lib/lib-1.0.jar", "aql-other/app/app-9.jar"),
                paths(aqlService.executeQueryEager(sameProperty).getResults()));

        AqlApiItem sorted = AqlApiItem.create().filter(AqlApiItem.type().equal("file"))
                .addSortElement(AqlApiItem.name()).desc().offset(1).limit(2);
        // The lazy result is closed by the try block once the stream has been read.
        try (AqlLazyResult<AqlItem> lazy = aqlService.executeQueryLazy(sorted)) {
            assertEquals(List.of("app-9.jar", "app-2.0.jar"), lazy.asStream(e -> {
            }).map(AqlItem::getName).toList());
        }
    }

    @Test
    void runsQueriesWrittenInTheQueryLanguage() {
        List<AqlBaseFullRowImpl> rows = aqlService.executeQueryEager(
                "items.find({\"$or\":[{\"@build.name\":\"lib\"},{\"repo\":\"aql-other\",\"name\":{\"$match\":\"*.jar\"}}]})"
                        + ".include(\"name\",\"property.*\").sort({\"$asc\":[\"name\"]})").getResults();
        // The first branch of $or matches lib-1.0.jar by build.name=lib, and the second matches
        // app-9.jar by repo and name.
        assertEquals(Set.of("aql-local/lib/lib-1.0.jar", "aql-other/app/app-9.jar"), paths(rows));
        // Including property.* gives one row per property of each matched file, so both property
        // keys appear.
        assertEquals(Set.of("build.name", "stamp"), rows.stream().map(AqlBaseFullRowImpl::getKey).collect(Collectors.toSet()));
        // "$msp" criteria hold for one and the same property; "$and" criteria may hold for different ones
        assertEquals(1, aqlService.executeQueryEager("items.find({\"$and\":[{\"@build.name\":\"lib\"},{\"@stamp\":\"100\"}]})").getResults().size());
        assertEquals(0, aqlService.executeQueryEager("items.find({\"$msp\":[{\"@build.name\":\"lib\"},{\"@stamp\":\"100\"}]})").getResults().size());
        // An unknown domain and an unknown field are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> aqlService.executeQueryEager("builds.find({})"));
        assertThrows(IllegalArgumentException.class, () -> aqlService.executeQueryEager("items.find({\"colour\":\"red\"})"));
    }

    @Test
    void vfsQueriesFilterByPathPropertyAndDates() {
        VfsQueryService vfsQueryService = program.bean(VfsQueryService.class);
        Iterable<VfsQueryRow> rows = vfsQueryService.createQuery().expectedResult(VfsQueryResultType.FILE)
                .setSingleRepoKey("aql-local").addPathFilters("app", "*")
                .prop("modified").comp(VfsComparatorType.LOWER_THAN_EQUAL).val(System.currentTimeMillis())
                .prop("stamp").comp(VfsComparatorType.LOWER_THAN).val(500L)
                .execute(10).getAllRows();
        List<String> found = new java.util.ArrayList<>();
        rows.forEach(row -> found.add(row.getItem().getRepoPath().toPath()));
        assertEquals(List.of("aql-local/app/1.0/app-1.0.jar"), found);
        // None of the three files in aql-local has the key, so the NONE comparator matches all
        // three.
        assertEquals(3, vfsQueryService.createQuery().expectedResult(VfsQueryResultType.FILE).setSingleRepoKey("aql-local")
                .prop("missing.key").comp(VfsComparatorType.NONE).count());
        // The two name patterns are joined with OR inside one group; no file name starts with
        // either, so the count is zero.
        assertEquals(0, vfsQueryService.createQuery().setSingleRepoKey("aql-local").startGroup().name("nothing*")
                .nextBool(org.talleto.sapi.search.VfsBoolType.OR).name("none*").endGroup().count());
    }
}
