/*
 * Exercises repository services on one program shared by all tests. It covers moving deleted items
 * to the trash and handing trash binaries to the collector, stripping trash properties, and
 * migrating federated members. It also covers removing repositories, resolving virtual members,
 * and the validators, limit helper and comparator that callers use. Setup writes a properties
 * file, starts the program, signs in as admin, and stores work-local and the trash repository,
 * which the trash tests deploy into and read from. Because the tests share that state, each one
 * uses its own folder names or repository keys.
 */
package org.talleto.repo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.server.AccessServer;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.RepoRemovalStatusHolder;
import org.talleto.api.config.FederatedRepoConfigEnrichmentService;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.api.events.EventLogHintManager;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.exception.InvalidOperationException;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;
import org.talleto.repo.federated.FederatedMember;
import org.talleto.repo.interceptor.projects.RemoveRepoFromProjectStorageInterceptor;
import org.talleto.repo.service.trash.TrashPropertiesUtils;
import org.talleto.repo.service.trash.rdtt.RemoveDirsTrashcanTimeService;
import org.talleto.repo.service.validation.ProjectAdminRepoConfigValidator;
import org.talleto.repo.service.validation.RepoKeyLengthLimitsHelper;
import org.talleto.repo.service.validation.RepositoryNameConfigurationValidator;
import org.talleto.repo.system.SystemRepos;
import org.talleto.repo.trash.TrashService;
import org.talleto.security.access.AccessService;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.event.EventsService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.test.TestProgram;

/**
 * Trash handling, the federated member migration and the config validators that callers use, on
 * the started program.
 */
class RepoServicesTest {
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static InternalRepositoryConfigService configService;
    static PropertiesService propertiesService;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // the trash keeps the binaries of the two largest files deleted from it for the collector
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.gcTrashBinariesCleanupMaxQueueLength=2\n"));
        repositoryService = program.bean(InternalRepositoryService.class);
        configService = program.bean(InternalRepositoryConfigService.class);
        propertiesService = program.bean(PropertiesService.class);
        // Admin authentication lives in the thread's security context and is needed for the config
        // writes here and in the tests; configValidatorsForCallers clears it and then restores it.
        program.bean(SecurityService.class).authenticateAsAdmin();
        // The trash repository is created as a generic local repository under its system key, and
        // the trash tests read the undeployed items back from it.
        configService.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("work-local", RepoType.Generic),
                LocalRepoConfig.create(SystemRepos.TRASH_REPO_KEY, RepoType.Generic)), false);
    }

    @AfterAll
    static void stop() {
        SecurityContextHolder.clearContext();
        program.close();
    }

    static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void deploy(RepoPath path, String content) {
        // Fails the test at once on a deploy error, so later assertions never run against missing
        // content.
        assertFalse(repositoryService.deploy(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).isError());
    }

    static RepoPath trash(String path) {
        // Items undeployed from work-local sit under a work-local folder in the trash; for example
        // gc/large.txt is found at work-local/gc/large.txt in the trash repository.
        return RepoPathFactory.create(SystemRepos.TRASH_REPO_KEY, "work-local/" + path);
    }

    @Test
    void trashKeepsDeletedItemsButNotInternalMetadataAndHandsTheLargestToTheCollector() {
        // Sizes in bytes are small 1, medium 6 and large 15; with the queue length of 2 set at
        // startup, only 6 and 15 should reach the collector.
        deploy(RepoPathFactory.create("work-local", "gc/small.txt"), "s");
        deploy(RepoPathFactory.create("work-local", "gc/medium.txt"), "medium");
        deploy(RepoPathFactory.create("work-local", "gc/large.txt"), "the largest one");
        // The file under $$internal$$ is the case the trash must not keep.
        deploy(RepoPathFactory.create("work-local", "gc/$$internal$$/index.json"), "{}");
        assertFalse(repositoryService.undeploy(RepoPathFactory.create("work-local", "gc")).isError());
        assertTrue(repositoryService.exists(trash("gc/large.txt")));
        assertFalse(repositoryService.exists(trash("gc/$$internal$$/index.json")), "internal metadata skips the trash");

        // Called once to discard anything queued before the trash deletion; the last assertion
        // shows that each call empties the queue.
        program.bean(TrashService.class).getTrashBinariesMarkedForGC();
        assertFalse(repositoryService.undeploy(trash("gc")).isError());
        List<GCCandidate> candidates = new ArrayList<>(program.bean(TrashService.class).getTrashBinariesMarkedForGC());
        // Sorted by length because the queue order is not what is checked.
        candidates.sort(Comparator.comparingLong(GCCandidate::length));
        assertEquals(List.of(6L, 15L), candidates.stream().map(GCCandidate::length).toList());
        // A second call right afterwards returns nothing, so the candidates are handed out once.
        assertEquals(List.of(), program.bean(TrashService.class).getTrashBinariesMarkedForGC());
    }

    @Test
    void trashTimesAreStrippedFromFoldersInBatchesAndFromRestoredItems() throws InterruptedException {
        for (String name : List.of("a/one.txt", "a/b/two.txt", "c/three.txt")) {
            deploy(RepoPathFactory.create("work-local", "dirs/" + name), name);
        }
        assertFalse(repositoryService.undeploy(RepoPathFactory.create("work-local", "dirs")).isError());
        // The undeploy marks trashed folders with trash.time as well, here the nested dirs/a/b.
        assertTrue(propertiesService.getProperties(trash("dirs/a/b")).keySet().contains("trash.time"));

        RemoveDirsTrashcanTimeService remover = program.bean(RemoveDirsTrashcanTimeService.class);
        // one batch of one folder, then batches until none is left (the service runs in the background)
        remover.execute(1, 0, 1);
        // Four folders carry trash.time (dirs, dirs/a, dirs/a/b and dirs/c); the first batch
        // removes one of them, which leaves 3.
        awaitFoldersWithTrashTime(3);
        remover.execute(1, 0, -1);
        awaitFoldersWithTrashTime(0);
        // files keep their trash time until they are restored
        assertTrue(propertiesService.getProperties(trash("dirs/a/one.txt")).keySet().contains("trash.time"));
        // Cleanup on the trashed root reaches nested items: the file two levels down loses
        // trash.time, and the file under dirs/a loses trash.deletedBy.
        TrashPropertiesUtils.cleanupTrashProperties(propertiesService, trash("dirs"));
        assertFalse(propertiesService.getProperties(trash("dirs/a/b/two.txt")).keySet().contains("trash.time"));
        assertFalse(propertiesService.getProperties(trash("dirs/a/one.txt")).keySet().contains("trash.deletedBy"));
    }

    /**
     * Polls up to 1200 times at 100 ms, about two minutes, because the remover works in the
     * background. The first check has no delay, and found starts at -1, so the loop always checks
     * at least once. On timeout, the final assertion reports the last count.
     */
    static void awaitFoldersWithTrashTime(long expected) throws InterruptedException {
        long found = -1;
        for (int i = 0; i < 1200 && found != expected; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            found = List.of("dirs", "dirs/a", "dirs/a/b", "dirs/c").stream()
                    .filter(path -> propertiesService.getProperties(trash(path)).keySet().contains("trash.time")).count();
        }
        assertEquals(expected, found);
    }

    @Test
    void federatedMembersMoveFromTheirLegacyPlaceOnce() {
        // A federated config with its member and modification date only in repoTypeConfig, the
        // place the enrichment is expected to move them out of.
        FederatedRepoConfig cold = new FederatedRepoConfig();
        cold.setKey("cold-federated");
        cold.setPackageType(RepoType.Generic);
        FederatedMember member = new FederatedMember();
        member.setUrlOrTemplate("http://localhost:8081/artifactory/cold-federated");
        cold.getRepoTypeConfig().setFederatedMembers(List.of(member));
        cold.getRepoTypeConfig().setModificationDate(1234L);
        // as an older server wrote it, straight into the table
        RepositoryConfigStorageService storage = program.bean(RepositoryConfigStorageService.class);
        // The row is written by the mapper straight through storage, past the config service, so
        // no save hook can move the members first.
        storage.bulkInsertRepositoryConfigs(Set.of(new RepositoryConfigMapperImpl().repositoryConfigToDbRepositoryConfig(cold)), Set.of());
        FederatedRepoConfigEnrichmentService enrichment = program.bean(FederatedRepoConfigEnrichmentService.class);
        enrichment.enrichColdFederatedReposBlobs();

        FederatedRepoConfig enriched = (FederatedRepoConfig) configService.getRepoConfigByKey("cold-federated");
        // After enrichment, the member and the date sit in the base config's federation config.
        assertEquals(List.of(member), enriched.getBaseConfig().getFederationConfig().getMembers());
        assertEquals(1234L, enriched.getBaseConfig().getFederationConfig().getModificationDate());
        // The row's modified time is kept so the second run can show it left an already enriched
        // row untouched.
        long modified = storage.findByKey("cold-federated").getModified();
        enrichment.enrichColdFederatedReposBlobs();
        assertEquals(modified, storage.findByKey("cold-federated").getModified());
    }

    @Test
    void repositoriesAreRemovedWithTheirContentAndLeaveTheirProject() {
        ((AccessServer) program.bean(AccessService.class).getAccessClient()).projects()
                .createProject(ProjectEntity.builder().projectKey("team").name("Team").build());
        // team-build-info is the build-info repository the refusal below concerns; only team-libs
        // and team-more are linked to the project.
        configService.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("team-libs", RepoType.Generic),
                LocalRepoConfig.create("team-more", RepoType.Generic), LocalRepoConfig.create("team-build-info", RepoType.BuildInfo)), false);
        ProjectsService projects = program.bean(ProjectsService.class);
        List.of("team-libs", "team-more").forEach(key -> projects.addProjectRepository(key, "team", null));
        deploy(RepoPathFactory.create("team-libs", "a/one.txt"), "one");
        deploy(RepoPathFactory.create("team-libs", "a/two.txt"), "two");
        RemoveRepositoryService remover = program.bean(RemoveRepositoryService.class);

        // the build-info repository of a project stays while the project has repositories; a batch stops before any removal
        List<RepoRemovalStatusHolder> refused = remover.removeRepositories(new LinkedHashSet<>(List.of("team-libs", "team-build-info")))
                .getStatusHolders();
        // The build-info key is second in the ordered set, yet team-libs is still present with its
        // content, so the check covers the whole batch before anything is removed.
        assertTrue(refused.getFirst().getStatusMsg().contains("Cannot delete build info repo"), refused.getFirst().getStatusMsg());
        assertTrue(configService.exists("team-libs") && repositoryService.exists(RepoPathFactory.create("team-libs", "a/one.txt")));

        EventsService events = program.bean(EventsService.class);
        // Events after this id are exactly those that the removal produces.
        long lastEvent = events.getLastEventLogId();
        BasicStatusHolder removed = remover.removeRepository("team-libs");
        assertEquals("Repository 'team-libs' and all its content have been removed successfully.", removed.getStatusMsg());
        // each removed item gives its delete event, which tells of the removal; the hint ends with the removal
        List<EventInfo> deletes = events.getEventsAfter(lastEvent, "team-libs", null, 100, "GC");
        // Two files and the folder a give three delete events; the repository root is not among
        // them.
        assertEquals(Set.of("team-libs/a/one.txt", "team-libs/a/two.txt", "team-libs/a"),
                deletes.stream().map(EventInfo::getPath).collect(Collectors.toSet()));
        assertTrue(deletes.stream().allMatch(event -> event.getType() == EventType.delete
                && EventHintType.getValue(event.getHints(), EventHintType.RemoveRepo) != null), deletes.toString());
        // Once the removal ends, the RemoveRepo hint is no longer active.
        assertFalse(EventLogHintManager.contains(EventHintType.RemoveRepo));
        assertFalse(configService.exists("team-libs"));
        assertFalse(repositoryService.containsRealContent("team-libs"));
        // Only team-more stays linked to the project.
        assertEquals(Set.of("team-more"), projects.getProjectRepositoriesKeys("team", true));
        // A second removal of a key that no longer exists answers 404.
        assertEquals(404, remover.removeRepository("team-libs").getStatusCode());
        // the content deletion hook unlinks too (when the save hook leaves it to the removal flow)
        program.bean(RemoveRepoFromProjectStorageInterceptor.class).afterRepositoryContentDelete("team-more", new BasicStatusHolder());
        // After the hook, team-more is unlinked as well, although its config was not removed.
        assertEquals(Set.of(), projects.getProjectRepositoriesKeys("team", true));
        // With no repositories left in the project, the build-info repository can be removed.
        assertFalse(remover.removeRepository("team-build-info").isError());
        // a build-info repository of no project is removed like any other
        configService.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("my-builds", RepoType.BuildInfo)), false);
        assertEquals(200, remover.removeRepository("my-builds").getStatusCode());
        assertFalse(configService.exists("my-builds"));
    }

    @Test
    void virtualDescriptorListsAMemberAlsoReachedThroughANestedVirtual() {
        // desc-top reaches desc-shared both directly and through desc-inner; the descriptor lists
        // each direct member once, in the order of its refs.
        configService.bulkUpsertRepoConfigs(List.of(virtual("desc-shared", "work-local"), virtual("desc-inner", "desc-shared"),
                virtual("desc-top", "desc-inner", "desc-shared")), false);
        assertEquals(List.of("desc-inner", "desc-shared"), repositoryService.virtualRepoDescriptorByKey("desc-top")
                .getRepositories().stream().map(RepoDescriptor::getKey).toList());
    }

    /**
     * Builds a generic virtual with the given members in order; it is not stored until it is
     * passed to an upsert.
     */
    static VirtualRepoConfig virtual(String key, String... refs) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(RepoType.Generic);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of(refs));
        return virtual;
    }

    @Test
    void configValidatorsForCallers() {
        // repository names
        RepositoryNameConfigurationValidator.validateYamlRepoName("libs-release");
        // The next two keys are refused by the YAML name check, while libs-release passes.
        assertThrows(IllegalArgumentException.class, () -> RepositoryNameConfigurationValidator.validateYamlRepoName("api"));
        assertThrows(IllegalArgumentException.class, () -> RepositoryNameConfigurationValidator.validateYamlRepoName("jfrog-mine"));
        // 64 characters pass for a local repository, 59 are refused for a remote one, and a space
        // is refused whatever the type.
        RepositoryNameConfigurationValidator.validateInternalRepoName("a".repeat(64), "local");
        assertThrows(IllegalArgumentException.class,
                () -> RepositoryNameConfigurationValidator.validateInternalRepoName("a".repeat(59), "remote"));
        assertThrows(IllegalArgumentException.class, () -> RepositoryNameConfigurationValidator.validateInternalRepoName("a b", "local"));
        RepoKeyLengthLimitsHelper limits = program.bean(RepoKeyLengthLimitsHelper.class);
        // Docker remote keys are capped at 58 characters and local ones at 64.
        assertEquals(58, limits.hardLimit(RepoDetailsType.REMOTE, RepoType.Docker));
        assertEquals(64, limits.hardLimit(RepoDetailsType.LOCAL, RepoType.Docker));
        // the soft limit of docker keys is for hosted servers only
        assertNull(limits.softLimit(RepoType.Docker));
        // With no soft limit, a 60-character Docker key is not reported as exceeding one.
        assertFalse(limits.repoKeyExceedsSoftLimit("d".repeat(60), RepoType.Docker).softLimitExceeded());

        // nuget virtual repositories take members of their own version normalisation only
        LocalRepoConfig normalized = LocalRepoConfig.create("nuget-normalized", RepoType.NuGet);
        normalized.getPackageTypeConfig().put("enableNugetNormalizedVersions", "true");
        configService.bulkUpsertRepoConfigs(List.of(normalized, LocalRepoConfig.create("nuget-plain", RepoType.NuGet)), false);
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("nuget-virtual");
        virtual.setPackageType(RepoType.NuGet);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("nuget-plain"));
        // Only nuget-plain as member passes; adding nuget-normalized mixes the two settings and is
        // refused.
        NugetRepoConfigValidator.validateNugetPackageTypeConfig(virtual, configService);
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("nuget-plain", "nuget-normalized"));
        assertThrows(InvalidOperationException.class, () -> NugetRepoConfigValidator.validateNugetPackageTypeConfig(virtual, configService));
        // an update is judged by the flag it sets, not by the stored one
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("nuget-plain"));
        // The virtual is stored without the flag and with nuget-plain as its member.
        configService.bulkUpsertRepoConfigs(List.of(virtual), false);
        VirtualRepoConfig normalizedUpdate = new VirtualRepoConfig();
        normalizedUpdate.setKey("nuget-virtual");
        normalizedUpdate.setPackageType(RepoType.NuGet);
        normalizedUpdate.getPackageTypeConfig().put("enableNugetNormalizedVersions", "true");
        normalizedUpdate.getRepoTypeConfig().setRepositoryRefs(List.of("nuget-normalized"));
        // The update sets the flag and lists only the normalized member, so it passes even though
        // the stored virtual lacks the flag.
        NugetRepoConfigValidator.validateNugetPackageTypeConfig(normalizedUpdate, configService);

        // only project admins save repositories (and of some kinds only)
        ProjectAdminRepoConfigValidator projectAdmins = program.bean(ProjectAdminRepoConfigValidator.class);
        // With no authenticated user the validator refuses; finally restores admin so later tests
        // in this shared program keep their rights.
        SecurityContextHolder.clearContext();
        try {
            assertThrows(AuthorizationException.class, () -> projectAdmins.validate(LocalRepoConfig.create("x", RepoType.Generic)));
        } finally {
            program.bean(SecurityService.class).authenticateAsAdmin();
        }

        // hidden system repositories and the order of key suggestions
        assertTrue(RepositoryConfigServiceHelper.isHiddenRepo(SystemRepos.GRID_INFO_REPO_KEY));
        // The boolean decides whether the log shipping repository counts as hidden: it is shown
        // with true and hidden with false.
        assertFalse(RepositoryConfigServiceHelper.isHiddenRepo(SystemRepos.LOG_SHIPPING_REPO_KEY, true));
        assertTrue(RepositoryConfigServiceHelper.isHiddenRepo(SystemRepos.LOG_SHIPPING_REPO_KEY, false));
        List<RepoConfig> suggestions = new ArrayList<>(List.of(LocalRepoConfig.create("abc-x", RepoType.Generic),
                LocalRepoConfig.create("lib-a", RepoType.Generic), LocalRepoConfig.create("ab", RepoType.Generic),
                LocalRepoConfig.create("aaa-x", RepoType.Generic)));
        suggestions.sort(new RepoKeyAutoCompleteComparator("lib"));
        // This is not plain alphabetical order: ab comes first, and lib-a, which starts with the
        // prefix, comes before aaa-x and abc-x.
        assertEquals(List.of("ab", "lib-a", "aaa-x", "abc-x"), suggestions.stream().map(RepoConfig::getKey).toList());
    }
}
