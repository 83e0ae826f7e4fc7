/*
 * Starts a program whose properties enable the empty folder scan with a batch limit of 3 and a
 * pruning queue capacity of 2. It then cancels both scheduled jobs, so only the test's manual runs
 * move the scan cursor and the pruning queue. Files are deployed to libs-local and deleted, which
 * puts them in the trash under libs-local/..., as the trash paths in the test show. Each scan run
 * reads the cursor stored in ConfigsService, queues up to the limit of trash folders and moves the
 * cursor. Each pruning run then drains the queue and deletes the folders that are empty.
 */
package org.talleto.repo.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos;
import org.talleto.schedule.TaskService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The empty folder scan walks the trash's folders a window at a time and hands them to folder
 * pruning, whose job deletes the empty ones. Limit 3 folders per run, pruning queue capacity 2.
 */
class EmptyFolderScanTest {
    /**
     * The trash is created below as an ordinary generic local repository under the system trash
     * key.
     */
    static final String TRASH = SystemRepos.TRASH_REPO_KEY;
    static TestProgram program;
    static InternalRepositoryService repositoryService;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.emptyFolderScanEnabled=true
                artifactory.emptyFolderScanBatchLimit=3
                artifactory.folderPruningMaxQueueSize=2
                """));
        TaskService taskService = program.bean(TaskService.class);
        // Stops the scheduled runs so they cannot change the queue or the cursor between the
        // test's steps.
        taskService.cancelTasks(EmptyFolderScanJob.class, true);
        taskService.cancelTasks(FolderPruningJob.class, true);
        program.bean(SecurityService.class).authenticateAsAdmin(); // deploy and delete check permissions
        repositoryService = program.bean(InternalRepositoryService.class);
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("libs-local", RepoType.Generic),
                LocalRepoConfig.create(TRASH, RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static RepoPath trash(String path) {
        return RepoPathFactory.create(TRASH, path);
    }

    static void deployAndDelete(String path) {
        RepoPath repoPath = RepoPathFactory.create("libs-local", path);
        // The file content is the path's own bytes, and the test only needs it to exist.
        assertFalse(repositoryService.deploy(repoPath, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
        assertFalse(repositoryService.undeploy(repoPath).isError());
    }

    static String cursor() {
        // The scan's cursor is a node id, stored as a string.
        return program.bean(ConfigsService.class).getConfig(ConfigsServiceKey.ARTIFACTORY_EMPTY_FOLDER_SCAN_START_NODE_ID);
    }

    /**
     * A null result means the job ran without failure.
     */
    static void run(Class<? extends org.talleto.schedule.QuartzCommand> job) throws Exception {
        assertNull(ManualJobRun.run(program, job));
    }

    @Test
    void scanQueuesTrashFoldersInWindowsAndPruningDeletesTheEmptyOnes() throws Exception {
        // trash folders in node id order: root, libs-local, org, acme (emptied), keep (holds a file)
        deployAndDelete("org/acme/a.txt");
        deployAndDelete("org/keep/b.txt");
        // Removes a.txt from the trash itself, so acme is left empty while keep still holds b.txt.
        assertFalse(repositoryService.undeploy(trash("libs-local/org/acme/a.txt"), false, false).isError());
        FolderPruningService pruning = program.bean(FolderPruningService.class);
        long orgId = repositoryService.getItemInfo(trash("libs-local/org")).getId();

        run(EmptyFolderScanJob.class); // root, libs-local, org: the limit, so the cursor follows org
        assertEquals(2, pruning.getQueueSize(), "the root is not queued");
        // The next scan starts at the node id after org.
        assertEquals(String.valueOf(orgId + 1), cursor());
        run(EmptyFolderScanJob.class); // queue at capacity: skipped, cursor kept
        assertEquals(String.valueOf(orgId + 1), cursor());

        run(FolderPruningJob.class); // libs-local and org are not empty
        // Pruning drains the whole queue, including folders it does not delete.
        assertEquals(0, pruning.getQueueSize());
        assertTrue(repositoryService.exists(trash("libs-local/org")));
        run(EmptyFolderScanJob.class); // acme, keep: under the limit, the window passes the last node
        // With fewer folders than the limit, the cursor goes back to "1", the start of the node
        // ids.
        assertEquals("1", cursor());
        run(FolderPruningJob.class);
        assertFalse(repositoryService.exists(trash("libs-local/org/acme")));
        // keep still holds b.txt, so it survives pruning.
        assertTrue(repositoryService.exists(trash("libs-local/org/keep/b.txt")));

        // emptying keep lets pruning walk up to the trash root, which stays
        assertFalse(repositoryService.undeploy(trash("libs-local/org/keep/b.txt"), false, false).isError());
        // The first scan and prune remove keep, which leaves org empty. The second pair removes
        // the folders now empty above it.
        run(EmptyFolderScanJob.class);
        run(FolderPruningJob.class);
        run(EmptyFolderScanJob.class);
        run(FolderPruningJob.class);
        assertFalse(repositoryService.exists(trash("libs-local")));
        assertTrue(repositoryService.exists(trash("")));
        // The real libs-local repository's root is untouched by pruning in the trash.
        assertTrue(repositoryService.exists(RepoPathFactory.create("libs-local", "")));
    }
}
