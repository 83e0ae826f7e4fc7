/*
 * Starts a program and writes repository rows straight through the storage service, behind the
 * config service's cache. The tests then check three things: that the cache's sync picks those
 * rows up, that reads fall back to the database and hand out copies, and that the propagation
 * filter drops changes the cache and database do not confirm. The cache object is taken by
 * reflection from the service's private field. A listener bean records each reload as "ACTION key"
 * in a shared sorted set, and every access to that set synchronizes on the set itself.
 */
package org.talleto.repo.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.aop.framework.Advised;
import org.springframework.stereotype.Component;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.propagation.RepoConfigPropagationModelFilter;
import org.talleto.repo.service.RepositoryConfigServiceImpl;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.test.TestProgram;

/**
 * The repository config cache of the started program: its sync thread's run learns rows that another
 * node wrote, changed or deleted, the DB fallback finds rows before the sync, and the HA propagation
 * filter keeps only the changes that the cache and the database confirm.
 */
class RepoConfigCacheTest {
    /**
     * A TreeSet is not thread safe, so the listener and the tests reach it only inside
     * synchronized (reloads).
     */
    static final Set<String> reloads = new TreeSet<>();
    static TestProgram program;
    static RepositoryConfigService repos;
    static RepositoryConfigStorageService storage;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        repos = program.bean(RepositoryConfigService.class);
        storage = program.bean(RepositoryConfigStorageService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void theSyncLearnsRowsWrittenChangedAndDeletedBehindTheCache() throws Exception {
        // Both rows are created through the service so that the cache holds them before they are
        // changed behind it.
        repos.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("sync-changed", RepoType.Generic),
                LocalRepoConfig.create("sync-deleted", RepoType.Generic)), false);
        LocalRepoConfig changed = (LocalRepoConfig) repos.getRepoConfigByKey("sync-changed");
        changed.getBaseConfig().setNotes("changed by another node");
        // Raising the modification by 1000 makes the stored row newer than the cached one.
        changed.setModification(changed.getModification() + 1000);
        // Writes directly to storage, so the cache still holds the old notes.
        storage.bulkUpdateRepositoryConfigs(Set.of(row(changed)), Set.of());
        LocalRepoConfig written = LocalRepoConfig.create("sync-written", RepoType.Generic);
        written.setModification(1L);
        // Inserts a row the cache has never seen.
        storage.bulkInsertRepositoryConfigs(Set.of(row(written)), Set.of());
        storage.deleteByKeys(Set.of("sync-deleted"));
        // Before the sync, the cached sync-changed still has no notes and the listing lacks
        // sync-written.
        assertNull(repos.getRepoConfigByKey("sync-changed").getBaseConfig().getNotes());
        assertFalse(allKeys().contains("sync-written"));
        synchronized (reloads) {
            // Clears earlier reloads so that only those from this sync are compared.
            reloads.clear();
        }

        // Runs one sync directly instead of waiting for the sync thread.
        cache().syncRepoConfigKeys();
        assertEquals("changed by another node", repos.getRepoConfigByKey("sync-changed").getBaseConfig().getNotes());
        assertTrue(allKeys().contains("sync-written"));
        assertFalse(repos.exists("sync-deleted"));
        // One reload per kind of change. The filter on " sync-" drops reloads for keys other tests
        // may add.
        assertEquals(Set.of("REPO_CREATE sync-written", "REPO_DELETE sync-deleted", "REPO_UPDATE sync-changed"),
                recorded().stream().filter(reload -> reload.contains(" sync-")).collect(Collectors.toSet()));
    }

    @Test
    void aRowNotYetSyncedIsFoundInTheDatabaseAndReadsGiveCopies() {
        LocalRepoConfig written = LocalRepoConfig.create("fallback-local", RepoType.Generic);
        // The row is inserted behind the cache and no sync runs, so exists must find it in the
        // database.
        storage.bulkInsertRepositoryConfigs(Set.of(row(written)), Set.of());
        assertTrue(repos.exists("fallback-local"));
        assertNull(repos.getRepoConfigByKey("never-written"));

        repos.getRepoConfigByKey("fallback-local").getBaseConfig().setNotes("edited copy");
        // Editing the returned config does not change the next read, so each read returns its own
        // object.
        assertNull(repos.getRepoConfigByKey("fallback-local").getBaseConfig().getNotes());
    }

    @Test
    void thePropagationFilterKeepsOnlyChangesThatCacheAndDatabaseConfirm() throws Exception {
        repos.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("ha-same", RepoType.Generic),
                LocalRepoConfig.create("ha-newer", RepoType.Generic),
                LocalRepoConfig.create("ha-gone", RepoType.Generic)), false);
        // Takes the cached configs before ha-gone is removed from storage, so the snapshot still
        // holds ha-gone while the database no longer does.
        Map<String, org.talleto.model.BasicRepoConfig> cached = cache().getCachedBasicRepoConfigs();
        storage.deleteByKeys(Set.of("ha-gone"));
        long same = cached.get("ha-same").getModification();
        // Both values for the filter's third argument must give the same result. Each pass builds
        // a fresh model, because filter changes it in place.
        for (int keysToReadOneByOne : new int[] {100, 0}) {
            RepoConfigPropagationModel model = new RepoConfigPropagationModel(
                    Set.of(reload("ha-same", ConfigAction.REPO_UPDATE, same),
                            reload("ha-newer", ConfigAction.REPO_UPDATE, same + 1),
                            reload("ha-unknown", ConfigAction.REPO_CREATE, 1L)),
                    Set.of(reload("ha-gone", ConfigAction.REPO_DELETE, 1L),
                            reload("ha-same", ConfigAction.REPO_DELETE, 1L),
                            reload("ha-never", ConfigAction.REPO_DELETE, 1L)), false);
            new RepoConfigPropagationModelFilter(cached, storage, keysToReadOneByOne).filter(model);
            // Trace of the updates: ha-same carries the cached modification, so it is dropped;
            // ha-newer is one higher, so it is kept; ha-unknown is neither cached nor stored, so
            // it is dropped.
            assertEquals(Set.of("ha-newer"), keys(model.getRepoConfigCreateOrUpdate()));
            // Trace of the deletes: ha-gone is cached but absent from storage, so it is kept;
            // ha-same is still stored, so it is dropped; ha-never is in neither, so it is dropped.
            assertEquals(Set.of("ha-gone"), keys(model.getRepoConfigDelete()));
        }
    }

    private static Set<String> recorded() {
        synchronized (reloads) {
            // Returns a copy taken under the lock, so callers can stream it without holding the
            // monitor.
            return Set.copyOf(reloads);
        }
    }

    private static Set<String> allKeys() {
        return repos.getAllRepoConfigs().stream().map(RepoConfig::getKey).collect(Collectors.toSet());
    }

    private static RepoConfigCache cache() throws Exception {
        // The bean may be a Spring AOP proxy. The private field lives on the target object, so the
        // proxy is unwrapped first.
        Object service = program.bean(RepositoryConfigServiceImpl.class);
        if (service instanceof Advised advised) {
            service = advised.getTargetSource().getTarget();
        }
        Field field = RepositoryConfigServiceImpl.class.getDeclaredField("cache");
        field.setAccessible(true);
        return (RepoConfigCache) field.get(service);
    }

    private static org.talleto.storage.db.repo.entity.DbRepositoryConfig row(RepoConfig config) {
        // Maps a model config to the database entity the storage service writes, keeping the
        // modification set on the config.
        return new RepositoryConfigMapperImpl().repositoryConfigToDbRepositoryConfig(config);
    }

    private static RepoConfigReload reload(String key, ConfigAction action, long modification) {
        // Every test reload is a LOCAL Generic one. Only the key, action and modification vary.
        return new RepoConfigReload(key, RepoDetailsType.LOCAL, RepoType.Generic, action, modification);
    }

    private static Set<String> keys(Set<RepoConfigReload> reloads) {
        return reloads.stream().map(RepoConfigReload::getRepoKey).collect(Collectors.toSet());
    }

    @Component
    static class CacheReloadRecorder implements RepoConfigChangeListener {
        @Override
        public void onRepoConfigReload(Map<RepoDetailsType, List<RepoConfigReload>> repoConfigReload) {
            synchronized (reloads) {
                repoConfigReload.values().forEach(list -> list.forEach(
                        reload -> reloads.add(reload.getConfigAction() + " " + reload.getRepoKey())));
            }
        }
    }
}
