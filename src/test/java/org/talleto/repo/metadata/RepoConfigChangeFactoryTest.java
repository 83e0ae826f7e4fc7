/*
 * Starts a program with repository CUD events on and, in the local project store, creates the
 * project team holding team-local, with environments PROD and DEV and shared with project other.
 * It then checks the metadata that RepoConfigChangeFactory puts on created, deleted and externally
 * built changes. Next, a listener records every repository config event while team-local is
 * upserted twice and removed, and each recorded event must carry that metadata.
 */
package org.talleto.repo.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.server.LocalProjects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.PayloadApplicationEvent;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoMetadata;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;
import org.talleto.unifiedevent.UnifiedEvent;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData.RepositoryMetadata;

/**
 * With repository CUD events on, repository config changes carry the repository's metadata: its
 * project (none for the default project), whether it is shared, and its environments.
 */
class RepoConfigChangeFactoryTest {

    @Test
    void changesCarryTheProjectSharingAndEnvironmentsOfTheirRepository(@TempDir File homeDir) {
        // try-with-resources closes the program even when an assertion fails.
        try (TestProgram program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.repoCudWorkerEventsEnabled=true\n"))) {
            LocalProjects projects = (LocalProjects) program.bean(AccessService.class).getAccessClient()
                    .cachedGrpcProject();
            projects.createProject(ProjectEntity.builder().projectKey("team").name("team").build());
            // The repository resource is registered in the project before team-local exists as a
            // repository.
            projects.upsertProjectResource("team", ResourceType.REPO, ProjectResourceEntity.builder()
                    .resourceName("team-local").environments(Set.of("PROD", "DEV"))
                    .sharedWithProjects(Set.of("other")).build(), true);
            RepoConfigChangeFactory factory = program.bean(RepoConfigChangeFactory.class);
            LocalRepoConfig teamLocal = LocalRepoConfig.create("team-local", RepoType.Generic);

            // The environments are given as a set but expected as the list DEV, PROD, so the
            // metadata holds them in sorted order.
            assertEquals(new RepoMetadata("team", true, false, List.of("DEV", "PROD")),
                    factory.create(teamLocal).getRepoMetadata());
            // A repository outside every project gets a null project, no sharing and an empty
            // environment list, even when it was never saved.
            assertEquals(new RepoMetadata(null, false, false, List.of()),
                    factory.delete(LocalRepoConfig.create("plain-local", RepoType.Generic)).getRepoMetadata());
            // A change built with updateOf has no metadata of its own. enrich fills in the project
            // from the repository key.
            RepoConfigChange madeElsewhere = RepoConfigChange.updateOf(teamLocal, teamLocal);
            assertEquals("team", factory.enrich(madeElsewhere).getRepoMetadata().project());

            // every event of a save and of the removal carries them, also after the removal left the project
            List<String> events = new CopyOnWriteArrayList<>();
            program.context().addApplicationListener(event -> {
                // Only events with RepoConfigEventData under repoConfig are recorded, each as its
                // type followed by project, sharing and environments.
                if (event instanceof PayloadApplicationEvent<?> payload && payload.getPayload() instanceof UnifiedEvent e
                        && e.data().get("repoConfig") instanceof RepoConfigEventData data) {
                    RepositoryMetadata metadata = data.getMetadata();
                    events.add(e.type() + " " + metadata.project() + " " + metadata.hasSharedProjects() + " " + metadata.environments());
                }
            });
            SecurityService security = program.bean(SecurityService.class);
            // The saves and the removal run as system. The first upsert creates team-local and the
            // second, with the same config, updates it.
            security.doAsSystem(() -> {
                program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(teamLocal), false);
                program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(teamLocal), false);
                assertEquals(200, program.bean(InternalRepositoryService.class).removeRepository("team-local").getStatusCode());
            });
            // Expects six events in order, for create, update and delete, each with before and
            // after. Every one of them must carry team, true and [DEV, PROD].
            assertEquals(Stream.of("BEFORE_REPO_CREATE", "AFTER_REPO_CREATE", "BEFORE_REPO_UPDATE", "AFTER_REPO_UPDATE",
                    "BEFORE_REPO_DELETE", "AFTER_REPO_DELETE").map(type -> type + " team true [DEV, PROD]").toList(), events);
        }
    }

    private static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
