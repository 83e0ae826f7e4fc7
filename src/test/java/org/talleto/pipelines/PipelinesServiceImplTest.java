/*
 * Tests the pipelines service on one full program started in a temporary home. The tests cover
 * saving pipe-info content into a per-project repository, the key and ownership rules the service
 * enforces, and its deploy permission check. Static setup authenticates as admin, creates the
 * projects "proj" and "other" and a plain generic repository "other-pipe-info". All tests share
 * that state and the single program instance. The permission test swaps the security context for a
 * new user and puts admin back in a finally block, because later tests still need to run as admin.
 */
package org.talleto.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.server.LocalProjects;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.http.ForbiddenException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

class PipelinesServiceImplTest {
    /**
     * Started once in start and closed in stop; every test works against this one instance.
     */
    static TestProgram program;
    static InternalPipelinesService pipelines;
    static InternalRepositoryService repositoryService;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        pipelines = program.bean(InternalPipelinesService.class);
        repositoryService = program.bean(InternalRepositoryService.class);
        // The cast relies on the in-process access client backing its cached project view with
        // LocalProjects, so projects can be created directly in it.
        LocalProjects projects = (LocalProjects) program.bean(AccessService.class).getAccessClient().cachedGrpcProject();
        projects.createProject(ProjectEntity.builder().projectKey("proj").name("proj").build());
        projects.createProject(ProjectEntity.builder().projectKey("other").name("other").build());
        // This repository carries the pipe-info suffix for project "other" but is plain generic.
        // Tests use it to show that the name alone does not make a pipe-info repository, and that
        // it cannot serve "proj".
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(
                List.of(LocalRepoConfig.create("other-pipe-info", RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static InputStream text(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pipeInfoIsSavedInTheProjectsPipeInfoRepositoryCreatedOnFirstUse() throws Exception {
        // With neither repository nor project given, the content lands in "artifactory-pipe-info".
        // No earlier step creates that repository, so this call brings it into being.
        pipelines.saveContent("runs/1/info.json", null, null, text("{\"run\":1}"));
        assertTrue(repositoryService.exists(RepoPathFactory.create("artifactory-pipe-info", "runs/1/info.json")));
        assertTrue(pipelines.isPipeInfoRepo("artifactory-pipe-info"));

        // Given only the project key, the repository key is derived as "<project>-pipe-info", here
        // "proj-pipe-info", and the new repository is assigned to that project.
        pipelines.saveContent("runs/2/info.json", null, "proj", text("{\"run\":2}"));
        assertTrue(repositoryService.exists(RepoPathFactory.create("proj-pipe-info", "runs/2/info.json")));
        assertEquals("proj", program.bean(ProjectsService.class).getProjectForResource("proj-pipe-info", ResourceType.REPO));
        // Once the repository exists it can be named outright, either with the matching project
        // key or with no project key at all.
        pipelines.saveContent("runs/3/info.json", "proj-pipe-info", "proj", text("{\"run\":3}"));
        pipelines.saveContent("runs/4/info.json", "proj-pipe-info", null, text("{\"run\":4}"));
        assertTrue(repositoryService.exists(RepoPathFactory.create("proj-pipe-info", "runs/4/info.json")));
        assertFalse(pipelines.isPipeInfoRepo("other-pipe-info"), "a generic repository is no pipe-info repository");
    }

    @Test
    void pipeInfoRepositoriesKeepTheirConventions() {
        // The key "libs" lacks the pipe-info naming, "nope-pipe-info" has it but does not exist,
        // and "nope" is an unknown project; each one is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pipelines.saveContent("a.json", "libs", null, text("x")));
        assertThrows(IllegalArgumentException.class, () -> pipelines.saveContent("a.json", "nope-pipe-info", null, text("x")));
        assertThrows(IllegalArgumentException.class, () -> pipelines.saveContent("a.json", null, "nope", text("x")));
        assertThrows(IllegalArgumentException.class, () -> pipelines.saveContent("a.json", "other-pipe-info", "proj", text("x")),
                "the repository must be the project's");
        assertThrows(IllegalArgumentException.class, () -> pipelines.saveContent("a.json", null, "other", text("x")),
                "the project's key is taken by a repository of another type");
    }

    @Test
    void usersWithoutDeployPermissionMayNotSave() {
        // A user with no groups and no permissions, so the deploy check in saveContent finds
        // nothing that grants the upload.
        program.bean(AccessService.class).getAccessClient().cachedUsers().createUser(UserWithGroups.builder()
                .username("eve").status(UserStatus.ENABLED).groups(List.of()).build(), "eve-pw", Set.of());
        // The security context is bound to the thread and the other tests rely on admin, so admin
        // is restored in finally even when an assertion fails.
        try {
            SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                    .authenticate(new UsernamePasswordAuthenticationToken("eve", "eve-pw")));
            assertThrows(ForbiddenException.class, () -> pipelines.saveContent("runs/5/info.json", null, null, text("x")));
        } finally {
            program.bean(SecurityService.class).authenticateAsAdmin();
        }
        // Checked as admin again so the lookup can see the path; the refused save left no file
        // behind.
        assertFalse(repositoryService.exists(RepoPathFactory.create("artifactory-pipe-info", "runs/5/info.json")));
    }
}
