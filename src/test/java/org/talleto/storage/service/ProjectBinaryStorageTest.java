/*
 * Tests the storage summary and the project binary storage job of a program started with a cap of
 * two artifacts per project repository. Two projects are made, each with one local repository, and
 * every file deployed has the same four-byte content. The summary then gives per-repository counts
 * and sizes and per-project file counts, and the job stores either the size of each project's
 * distinct binaries or a failure for the project over the cap.
 */
package org.talleto.storage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.server.AccessServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.storage.StorageSummaryService;
import org.talleto.storage.jobs.CalculateProjectBinaryStorageJob;
import org.talleto.storage.service.ProjectSizeEntry.CalcStatus;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The storage summary (kept in the heavy query cache) and the project binary storage job of the started
 * program: a project over the file cap gets a failure entry, the others the size of their distinct binaries.
 */
class ProjectBinaryStorageTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        // The properties file is written into the program's etc folder before start, so the cap of
        // 2 applies from the first run; its write failure aborts the start.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.projectBinaryStorageMaxArtifacts=2\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void summaryCountsRepositoriesAndTheJobStoresProjectSizesOrTheirFailure() throws Exception {
        program.bean(SecurityService.class).authenticateAsAdmin();
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("p-libs",
                RepoType.Generic), LocalRepoConfig.create("big-libs", RepoType.Generic)), false);
        // The access client is cast to reach the project API directly.
        AccessServer access = (AccessServer) program.bean(AccessService.class).getAccessClient();
        ProjectsService projects = program.bean(ProjectsService.class);
        // Each pair is a project key and the repository assigned to it.
        for (String[] project : new String[][]{{"proj", "p-libs"}, {"big", "big-libs"}}) {
            access.projects().createProject(ProjectEntity.builder().projectKey(project[0]).name(project[0]).build());
            projects.addProjectRepository(project[1], project[0], null);
        }
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        // All five files hold "four": p-libs gets 2 files of 8 bytes in all, big-libs 3 files, and
        // every file shares one 4-byte binary.
        for (String path : List.of("p-libs/a.bin", "p-libs/b.bin", "big-libs/a.bin", "big-libs/b.bin", "big-libs/c.bin")) {
            assertFalse(repositories.deploy(RepoPathFactory.create(path),
                    new ByteArrayInputStream("four".getBytes(StandardCharsets.UTF_8))).isError());
        }
        // updateAndGet recalculates the summary before it is read.
        StorageSummaryInfo summary = program.bean(StorageSummaryService.class).updateAndGet();
        assertEquals(List.of(2L, 8L, 3L), List.of(summary.getRepoStorageSummaries().get("p-libs").getFilesCount(),
                summary.getRepoStorageSummaries().get("p-libs").getUsedSpace(), summary.getProjectsTotalFilesCount().get("big")));

        assertNull(ManualJobRun.run(program, CalculateProjectBinaryStorageJob.class));
        ProjectBinarySizeService sizes = program.bean(ProjectBinarySizeService.class);
        // proj counts its one distinct binary once: 4 bytes, not 8.
        assertEquals(ProjectSizeEntry.success(4), sizes.getProjectBinarySizeInfo("proj").projectSizeStatus());
        // big has 3 files in big-libs, over the cap of 2, so it gets a failure entry instead of a
        // size.
        assertEquals(ProjectSizeEntry.failure(CalcStatus.PROJECT_ERROR_NUM_OF_ARTIFACTS_IN_REPO_EXCEEDED),
                sizes.getProjectBinarySizeInfo("big").projectSizeStatus());

        // a run while no storage summary is cached keeps the sizes calculated before
        program.bean(StorageSummaryServiceImpl.class).replaceLocalCache(null);
        // Without a cached summary the calculation returns 0.
        assertEquals(0, sizes.calculateAllProjectsSizes());
        assertEquals(ProjectSizeEntry.success(4), sizes.getProjectBinarySizeInfo("proj").projectSizeStatus());
    }
}
