/*
 * Runs the storage hooks of one started program against real repositories. start writes a property
 * enabling real-time metadata indexing into etc before startup, adds an application listener that
 * copies every UnifiedEvent payload into events, creates the system info, pipe-info, log shipping
 * and plain local repositories as the system user, then creates an admin user and logs in as it.
 * By default the tests act as that admin and switch to the system user with doAsSystem when a
 * write must be allowed, which is how they tell the hooks' refusals apart. The events list and the
 * repositories are shared by all tests.
 */
package org.talleto.repo.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.StatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.metadata.service.MetadataEventService;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.download.ColdStorageOperationsInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;
import org.talleto.unifiedevent.UnifiedEvent;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;

/**
 * The storage hooks of the started program: the guards of the system repositories, the storage and
 * property events, the cold storage lock-down.
 */
class StorageHooksTest {
    /**
     * CopyOnWriteArrayList lets the listener add while a test streams the list; each stream sees a
     * snapshot.
     */
    static final List<UnifiedEvent> events = new CopyOnWriteArrayList<>();
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static SecurityService security;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // real-time indexing sends lead files to the metadata server
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), "artifactory.metadataRealTimeIndexingEnable=true\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        program.context().addApplicationListener(event -> {
            // Only PayloadApplicationEvents carrying a UnifiedEvent are kept; other application
            // events are ignored.
            if (event instanceof PayloadApplicationEvent<?> payload && payload.getPayload() instanceof UnifiedEvent e) {
                events.add(e);
            }
        });
        repositoryService = program.bean(InternalRepositoryService.class);
        security = program.bean(SecurityService.class);
        // Besides the system repositories, events-local, team-pipe-info and plain-local are
        // ordinary ones that the tests use as event source, as a removable pipe-info repository
        // and as copy source or target.
        security.doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create(SystemRepos.FULL_SYNC_REPO_KEY, RepoType.Generic),
                LocalRepoConfig.create(SystemRepos.GRID_INFO_REPO_KEY, RepoType.Generic),
                LocalRepoConfig.create("events-local", RepoType.Generic),
                LocalRepoConfig.create(SystemRepos.PIPEINFO_REPO_KEY, RepoType.PipeInfo),
                LocalRepoConfig.create("team-pipe-info", RepoType.PipeInfo),
                LocalRepoConfig.create(SystemRepos.LOG_SHIPPING_REPO_KEY, RepoType.Generic),
                LocalRepoConfig.create("plain-local", RepoType.Generic)), false));
        // an administrator, who is still not the system user
        program.bean(AccessService.class).getAccessClient().cachedUsers().createUser(UserWithGroups.builder()
                .username("admin").status(UserStatus.ENABLED).groups(List.of()).build(), "admin-pw",
                Set.of(BuiltInUserProperty.artifactory_admin));
        // The admin authentication stays on the security context until stop clears it, except
        // where a test clears it for a moment.
        loginAsAdmin();
    }

    /**
     * Authenticates with the password set in start through the program's AuthenticationManager and
     * installs the result; a rejected login throws before anything is set.
     */
    static void loginAsAdmin() {
        SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken("admin", "admin-pw")));
    }

    @AfterAll
    static void stop() {
        // Cleared before close, so the admin authentication does not outlive the program on this
        // thread.
        SecurityContextHolder.clearContext();
        program.close();
    }

    /**
     * Deploys the four bytes of info to path; callers check the returned status for an error,
     * since a refused deploy is reported there.
     */
    static StatusHolder deploy(RepoPath path) {
        return repositoryService.deploy(path, new ByteArrayInputStream("info".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void systemInfoRepositoriesTakeChangesOnlyFromTheSystemUser() {
        // Both system info repositories go through the same checks.
        for (String repoKey : List.of(SystemRepos.FULL_SYNC_REPO_KEY, SystemRepos.GRID_INFO_REPO_KEY)) {
            RepoPath path = RepoPathFactory.create(repoKey, "node/info.json");
            // the permission check refuses a deploy; a write that skips it meets the storage hook
            assertTrue(deploy(path).isError());
            // saveFileInternal skips the permission check, so this RepoRejectException comes from
            // the storage hook itself.
            RepoRejectException refused = assertThrows(RepoRejectException.class, () -> repositoryService.saveFileInternal(path,
                    new ByteArrayInputStream("info".getBytes(StandardCharsets.UTF_8))));
            assertTrue(refused.getMessage().contains("is forbidden"), refused.getMessage());
            assertFalse(repositoryService.exists(path));
            // The same deploy as the system user succeeds, so the refusals above depended on the
            // user.
            security.doAsSystem(() -> assertFalse(deploy(path).isError()));
            assertTrue(repositoryService.exists(path));

            // Copying a file out of the system repository into plain-local is refused, and so is
            // copying one in from plain-local.
            RepoPath copied = RepoPathFactory.create("plain-local", repoKey + "/info.json");
            assertTrue(repositoryService.copy(path, copied, false, true, true).isError());
            RepoPath outside = RepoPathFactory.create("plain-local", "outside.json");
            assertFalse(deploy(outside).isError());
            assertTrue(repositoryService.copy(outside, RepoPathFactory.create(repoKey, "in.json"), false, true, true).isError());
            // Neither refused copy leaves a file behind.
            assertFalse(repositoryService.exists(copied) || repositoryService.exists(RepoPathFactory.create(repoKey, "in.json")));
            // only a super user deletes from them, and nobody removes them
            assertEquals(403, repositoryService.undeploy(path).getStatusCode());
            assertTrue(repositoryService.exists(path));
            security.doAsSystem(() -> assertFalse(repositoryService.undeploy(path).isError()));
            assertFalse(repositoryService.exists(path));
            // Removing the repository is refused with 403 even for the admin, and it keeps
            // existing.
            BasicStatusHolder removal = repositoryService.removeRepository(repoKey);
            assertEquals(403, removal.getStatusCode(), removal.getStatusMsg());
            assertTrue(repositoryService.existsByRepoKey(repoKey));
        }
    }

    @Test
    void observabilityRepositoriesRefuseWritesByAnyoneButTheSystemUser() {
        RepoPath log = RepoPathFactory.create(SystemRepos.LOG_SHIPPING_REPO_KEY, "node/app.log");
        // past the permission check, the storage hook refuses
        RepoRejectException refused = assertThrows(RepoRejectException.class, () -> repositoryService.saveFileInternal(log,
                new ByteArrayInputStream("info".getBytes(StandardCharsets.UTF_8))));
        // Error code and message are joined with a space so one assertion pins both, the code
        // being 403.
        assertEquals("403 Deployment into jfrog-logs repo is forbidden", refused.getErrorCode() + " " + refused.getMessage());
        assertFalse(repositoryService.exists(log));
        RepoPath outside = RepoPathFactory.create("plain-local", "app.log");
        assertFalse(deploy(outside).isError());
        // A copy into the log repository from plain-local is refused through the status message,
        // not by an exception.
        BasicStatusHolder copy = repositoryService.copy(outside, log, false, true, true);
        assertEquals("Copy/Move into jfrog-logs repo is forbidden", copy.getStatusMsg());
        assertFalse(repositoryService.exists(log));
        security.doAsSystem(() -> assertFalse(deploy(log).isError()));
        assertTrue(repositoryService.exists(log));
    }

    @Test
    void pipeInfoRepositoriesAreRemovedByAdminsOnlyAndTheDefaultOneNever() {
        // The default pipe-info repository is refused to the admin.
        assertEquals(403, repositoryService.removeRepository(SystemRepos.PIPEINFO_REPO_KEY).getStatusCode());
        // Without any authentication even the non-default pipe-info repository cannot be removed;
        // finally restores the admin so later tests are not left anonymous.
        SecurityContextHolder.clearContext();
        try {
            assertEquals(403, repositoryService.removeRepository("team-pipe-info").getStatusCode());
        } finally {
            loginAsAdmin();
        }
        assertTrue(repositoryService.existsByRepoKey("team-pipe-info") && repositoryService.existsByRepoKey(SystemRepos.PIPEINFO_REPO_KEY));
        // With the admin restored, removing team-pipe-info succeeds.
        assertFalse(repositoryService.removeRepository("team-pipe-info").isError());
        assertFalse(repositoryService.existsByRepoKey("team-pipe-info"));
    }

    @Test
    void storageAndPropertyEventsGoOutForItemsOfLocalRepositories() {
        // Earlier tests also fill the shared list, so it is emptied before the sequence under
        // test.
        events.clear();
        RepoPath path = RepoPathFactory.create("events-local", "a/file.txt");
        assertFalse(deploy(path).isError());
        program.bean(PropertiesService.class).addProperties(path, "stage", List.of("qa"), false);
        assertFalse(repositoryService.move(path, RepoPathFactory.create("events-local", "b/file.txt"), false, true, true,
                false).isError());
        assertFalse(repositoryService.undeploy(RepoPathFactory.create("events-local", "b/file.txt")).isError());
        // Events are matched by the file name and reduced to the type followed by the path.
        List<String> fileEvents = events.stream().filter(e -> "file.txt".equals(e.data().get("name")))
                .map(e -> e.type() + " " + e.data().get("path")).toList();
        // Move events carry the source path a/file.txt; delete events are compared only for
        // b/file.txt, so any delete reported at a/file.txt is left out of the comparison.
        assertEquals(List.of(SupportedUnifiedEvents.BEFORE_CREATE + " a/file.txt", SupportedUnifiedEvents.AFTER_CREATE + " a/file.txt",
                SupportedUnifiedEvents.BEFORE_PROPERTY_CREATE + " a/file.txt", SupportedUnifiedEvents.AFTER_PROPERTY_CREATE + " a/file.txt",
                SupportedUnifiedEvents.BEFORE_MOVE + " a/file.txt", SupportedUnifiedEvents.AFTER_MOVE + " a/file.txt",
                SupportedUnifiedEvents.BEFORE_DELETE + " b/file.txt", SupportedUnifiedEvents.AFTER_DELETE + " b/file.txt"),
                fileEvents.stream().filter(e -> !e.contains("DELETE") || e.endsWith("b/file.txt")).toList());
        // The move's target is in the targetPath entry of the event data.
        UnifiedEvent moved = events.stream().filter(e -> e.type() == SupportedUnifiedEvents.AFTER_MOVE).findFirst().orElseThrow();
        assertEquals("b/file.txt", moved.data().get("targetPath"));
        // The property event carries the added values as a list, here just qa.
        UnifiedEvent property = events.stream().filter(e -> e.type() == SupportedUnifiedEvents.AFTER_PROPERTY_CREATE)
                .findFirst().orElseThrow();
        assertEquals(List.of("qa"), property.data().get("values"));
    }

    @Test
    void ivyDescriptorsOfIvyRepositoriesAreIndexed() throws InterruptedException {
        // The Ivy repository is given the maven-2-default layout; the descriptor path
        // org/acme/app/1.0 is expected to index as the package org.acme:app.
        LocalRepoConfig ivy = LocalRepoConfig.create("ivy-local", RepoType.Ivy);
        ivy.getBaseConfig().setRepoLayoutRef("maven-2-default");
        security.doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(ivy), false));
        assertFalse(deploy(RepoPathFactory.create("ivy-local", "org/acme/app/1.0/app-1.0-ivy.xml")).isError());
        var packages = program.bean(MetadataEventService.class).getMetadataClient().packages();
        // Indexing does not finish with the deploy, so the search is polled up to 1200 times at
        // 100 ms, about two minutes, and stops as soon as a result appears.
        for (int i = 0; i < 1200 && packages.search("ivy-local", "app", null).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // getFirst fails the test if the search is still empty after polling.
        assertEquals("org.acme:app", packages.search("ivy-local", "app", null).getFirst().getName());
    }

    /**
     * Passes as long as the call returns without throwing.
     */
    @Test
    void coldStorageLockDownNeedsItsEntitlement() throws IOException {
        // without the cold storage entitlement this is no archive instance: nothing is blocked, so
        // neither the request nor the response is looked at
        program.bean(ColdStorageOperationsInterceptor.class).interceptColdStorageOperations(null, null);
    }
}
