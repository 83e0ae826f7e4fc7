/*
 * Tests the repository config service through the whole program. It covers bootstrap from import
 * files, the create, update and delete pipeline, refusal by a validator, silent updates, and
 * reload after a row changed underneath the cache. Three nested components record each validate,
 * before-save, after-save and reload call into the shared events list. Each test can then assert
 * the order and kind of the calls it triggered. The list is cleared before each test and, where a
 * test needs a clean slate midway, again by hand.
 */
package org.talleto.repo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.api.config.VirtualRepoConfigResolverService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.test.TestProgram;

/**
 * One program serves all tests, so keys created in one test stay visible to the rest.
 */
class RepositoryConfigServiceImplTest {
    /**
     * Shared by the recording components and the tests; a copy-on-write list lets callbacks on
     * other threads append while a test reads it.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    static TestProgram program;
    static InternalRepositoryConfigService service;
    static RepositoryConfigStorageService storage;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> {
            // The imported virtual lists a key among its refs that exists nowhere, to show it is
            // left out of the resolved members.
            write(new File(etc, ArtifactoryHome.REPO_CONFIG_IMPORT_FILE), """
                    {"localRepositories": [{"type": "local", "key": "libs-local", "packageType": "generic"}],
                     "remoteRepositories": [{"type": "remote", "key": "libs-remote", "packageType": "generic",
                                             "repoTypeConfig": {"url": "http://localhost:8081/libs"}}],
                     "virtualRepositories": [{"type": "virtual", "key": "libs", "packageType": "generic",
                             "repoTypeConfig": {"repositoryRefs": ["libs-remote", "missing", "libs-local"]}}]}""");
            // an import of the central config without repositories goes with the repository import
            write(new File(etc, ArtifactoryHome.CONFIG_IMPORT_FILE),
                    "<config><urlBase>http://localhost:8081/base</urlBase></config>");
        });
        service = program.bean(InternalRepositoryConfigService.class);
        // only an admin may create repositories
        program.bean(SecurityService.class).authenticateAsAdmin();
        storage = program.bean(RepositoryConfigStorageService.class);
    }

    @AfterAll
    static void stop() {
        SecurityContextHolder.clearContext();
        program.close();
    }

    @BeforeEach
    void clearEvents() {
        events.clear();
    }

    @Test
    void startBootstrapsTheImportedRepositoriesIntoTableAndCache() {
        // the three imported and the build-info repository that the config hooks add when there is none
        assertEquals(4, storage.countAll());
        assertEquals("http://localhost:8081/libs", service.getRepoConfigByKey("libs-remote").getUrl());
        // The creation time is filled in at import.
        assertTrue(service.getRepoConfigByKey("libs-local").getCreation() > 0);
        // Type lookups keep local apart from virtual and remote, and the build-info repository
        // counts as local.
        assertEquals(Set.of("libs-local", "artifactory-build-info"), Set.copyOf(keys(service.getRepoConfigsByType(RepoDetailsType.LOCAL))));
        assertEquals(Set.of("libs", "libs-remote"),
                service.getRepoConfigKeysByType(Set.of(RepoDetailsType.VIRTUAL, RepoDetailsType.REMOTE)));
        VirtualRepoConfig virtual = service.getVirtualRepoConfigByKey("libs");
        // members in the virtual's order, the unknown key left out
        VirtualRepoConfigResolverService resolver = program.bean(VirtualRepoConfigResolverService.class);
        assertEquals(List.of("libs-remote", "libs-local"), keys(resolver.getRepoConfigsByKeysInSpecificOrder(virtual,
                resolver.getAllRepoConfigKeys())));
        // Asking for a local key as a virtual returns null rather than a config of the wrong kind.
        assertNull(service.getVirtualRepoConfigByKey("libs-local"));
        // the central config came from the import file, and the default bootstrap file was not needed
        assertEquals("http://localhost:8081/base",
                program.bean(CentralConfigService.class).<CentralConfigDescriptor>getDescriptor().getUrlBase());
        assertFalse(new File(program.homeDir(), "etc/" + ArtifactoryHome.CONFIG_BOOTSTRAP_FILE).exists());
    }

    @Test
    void createUpdateAndDeleteRunThePipelineAndReachTheListeners() {
        LocalRepoConfig created = LocalRepoConfig.create("pipe-local", RepoType.Maven);
        // Passing false runs validation; the recorded order is validator, before-save, after-save,
        // then the listener's reload under LOCAL.
        service.bulkUpsertRepoConfigs(List.of(created), false);
        assertEquals(List.of("validate REPO_CREATE pipe-local", "before REPO_CREATE pipe-local",
                "after REPO_CREATE pipe-local", "reload LOCAL REPO_CREATE pipe-local"), events);
        // the interceptor's edit before the save is what is stored
        assertEquals("intercepted", service.getRepoConfigByKey("pipe-local").getBaseConfig().getDescription());
        DbRepositoryConfig row = storage.findByKey("pipe-local");
        // The row keeps the type as lowercase text and starts at revision 1.
        assertEquals("local", row.getType());
        assertEquals(1, row.getRevision());

        events.clear();
        // The config is read back before editing, so the update carries every stored field.
        LocalRepoConfig update = (LocalRepoConfig) service.getRepoConfigByKey("pipe-local");
        update.getRepoTypeConfig().setBlackedOut(true);
        // Creation is zeroed in the update, yet the stored config keeps the row's created time, so
        // the update does not overwrite it.
        update.setCreation(0);
        service.bulkUpsertRepoConfigs(List.of(update), true);
        // validation skipped, interceptors still run
        assertEquals(List.of("before REPO_UPDATE pipe-local", "after REPO_UPDATE pipe-local",
                "reload LOCAL REPO_UPDATE pipe-local"), events);
        LocalRepoConfig stored = (LocalRepoConfig) service.getRepoConfigByKey("pipe-local");
        assertTrue(stored.getRepoTypeConfig().isBlackedOut());
        assertEquals(row.getCreated(), stored.getCreation());
        // Each update raises the revision, here from 1 to 2.
        assertEquals(2, storage.findByKey("pipe-local").getRevision());

        events.clear();
        service.deleteRepoConfig("pipe-local");
        // A delete records no validate or before-save entry here, only after-save and reload.
        assertEquals(List.of("after REPO_DELETE pipe-local", "reload LOCAL REPO_DELETE pipe-local"), events);
        assertFalse(service.exists("pipe-local"));
        assertNull(storage.findByKey("pipe-local"));
    }

    @Test
    void aConfigRefusedByAValidatorIsNotStored() {
        // A JEM federated repository is refused by a validator of the program, not by the
        // recording one.
        FederatedRepoConfig federatedJem = new FederatedRepoConfig();
        federatedJem.setKey("jem-federated");
        federatedJem.setPackageType(RepoType.Jem);
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> service.bulkUpsertRepoConfigs(List.of(federatedJem), false));
        assertTrue(e.getMessage().contains("JEM repositories cannot be federated"), e.getMessage());
        assertFalse(service.exists("jem-federated"));
        assertNull(storage.findByKey("jem-federated"));
        // No before-save entry means the refusal came before the interceptors ran.
        assertTrue(events.stream().noneMatch(event -> event.startsWith("before")), events.toString());
    }

    @Test
    void silentUpdateSkipsTheHooksButReloads() {
        RepoConfig remote = service.getRepoConfigByKey("libs-remote");
        remote.getBaseConfig().setNotes("silent");
        service.updateRepoConfigSilently(remote);
        // The only event is the reload, so no validator or interceptor saw the change.
        assertEquals(List.of("reload REMOTE REPO_UPDATE libs-remote"), events);
        assertEquals("silent", service.getRepoConfigByKey("libs-remote").getBaseConfig().getNotes());
    }

    @Test
    void reloadAfterARowChangedBehindTheCacheTellsTheListeners() {
        LocalRepoConfig other = LocalRepoConfig.create("behind-local", RepoType.Generic);
        service.bulkUpsertRepoConfigs(List.of(other), false);
        events.clear();
        // The row is removed straight through storage, so the service's cache still reports the
        // key until the reload.
        storage.deleteByKeys(Set.of("behind-local"));
        assertTrue(service.exists("behind-local"));
        service.reloadRepoConfigs();
        assertFalse(service.exists("behind-local"));
        // The reload reports the vanished row to listeners as a REPO_DELETE of type LOCAL.
        assertEquals(List.of("reload LOCAL REPO_DELETE behind-local"), events);
    }

    private static List<String> keys(Collection<? extends RepoConfig> configs) {
        return configs.stream().map(RepoConfig::getKey).toList();
    }

    private static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void record(String stage, RepoConfigChanges changes) {
        // Filtering by every action keeps all changes, so one entry per change is added in the
        // form stage, action, key.
        changes.filterBy(RepoConfigChange.ConfigAction.values())
                .forEach(change -> events.add(stage + " " + change.getConfigAction() + " " + change.getRepoKey()));
    }

    /**
     * As Spring components these are picked up by the program's context, and the events the tests
     * expect come from their calls.
     */
    @Component
    static class RecordingValidator implements RepoConfigChangeValidator {
        @Override
        public void validate(RepoConfigChanges repoConfigChanges) {
            record("validate", repoConfigChanges);
        }
    }

    @Component
    static class RecordingInterceptor implements RepoConfigChangeInterceptor {
        @Override
        public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
            record("before", repoConfigChanges);
            // Only creates of keys starting with pipe- get the description, so the other tests'
            // repositories stay unedited.
            repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_CREATE).stream()
                    .filter(change -> change.getRepoKey().startsWith("pipe-"))
                    .forEach(change -> change.getNewRepoConfig().getBaseConfig().setDescription("intercepted"));
        }

        @Override
        public void onAfterSave(RepoConfigChanges repoConfigChanges) {
            record("after", repoConfigChanges);
        }
    }

    @Component
    static class RecordingListener implements RepoConfigChangeListener {
        @Override
        public void onRepoConfigReload(Map<RepoDetailsType, List<RepoConfigReload>> repoConfigReload) {
            // Each reload adds one entry per repository, giving its type, action and key.
            repoConfigReload.forEach((type, reloads) -> reloads.forEach(reload -> events.add(
                    "reload " + type + " " + reload.getConfigAction() + " " + reload.getRepoKey())));
        }
    }
}
