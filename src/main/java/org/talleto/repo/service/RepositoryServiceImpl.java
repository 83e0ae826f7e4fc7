/*
 * Resolves repository keys to stored configs and to live repository objects, and routes item reads
 * and writes to the nodes DAO, the virtual file system and RepoItemOperations. Per-key lookups go
 * through storedConfig, which also synthesizes a cache config for a "<remote>-cache" key when that
 * remote stores artifacts locally. Live repositories sit in the concurrent map live: liveRepo
 * builds one on first use and rebuilds it when the stored config no longer equals the one it was
 * built from, while drop discards entries on config saves, reloads and removals. Item paths are
 * rewritten by storingKey and storingPath, so a remote key addresses the items of its cache.
 */
package org.talleto.repo.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.talleto.addon.AddonsManager;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.repo.ResearchService;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.status.StatusHolder;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.model.BasicRepoConfig;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.LocalConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.HttpRepoFactory;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RemoteRepoBase;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.db.DbCacheRepo;
import org.talleto.repo.db.DbFederatedRepo;
import org.talleto.repo.db.DbLocalRepo;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.system.SystemRepos;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;
import org.talleto.storage.fs.service.VfsService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;

/**
 * The repositories of the server and their items. Live repositories are built from the stored repository
 * configs when first asked for and rebuilt when their config changed (or a shared config they refer to
 * did); the cache of a remote repository ("key-cache") lives with its remote repository. Item operations
 * run on the nodes storage and the binary store (see {@link RepoItemOperations}).
 */
@Slf4j
@Service
public class RepositoryServiceImpl implements InternalRepositoryService, RepoConfigChangeListener {

    /**
     * Appended to a remote key to name its cache, e.g. remote "libs" caches under "libs-cache";
     * stripped again by storedConfig, convertCachedRepoKeysToRemote and
     * getVirtualReposContainingRepo.
     */
    static final String CACHE_SUFFIX = "-cache";

    private final VfsService vfsService;
    private final NodesDaoImpl nodesDao;
    /**
     * These providers are resolved on each use with getIfAvailable, so any of them may be absent;
     * reads then degrade (no configs, null collaborators) while writes through
     * requireConfigService throw.
     */
    private final ObjectProvider<RepositoryConfigService> repoConfigService;
    private final ObjectProvider<CentralConfigService> centralConfigService;
    private final ObjectProvider<HttpRepoFactory> httpRepoFactories;
    private final ObjectProvider<AddonsManager> addonsManager;
    private final ObjectProvider<ResearchService> researchService;
    private final ObjectProvider<OnlineMonitorService> onlineMonitorService;
    private final ObjectProvider<IRequestRateLimiterService> requestRateLimiterService;
    /**
     * Shared with RepoItemOperations, which gets a reference back to this service in the
     * constructor.
     */
    private final RepoItemOperations operations;
    /**
     * Keyed by repository key. Synthesized cache configs never get an entry of their own: liveRepo
     * reaches a cache through its remote's entry, so dropping a "-cache" key removes nothing.
     */
    private final Map<String, Repo<?, ?>> live = new ConcurrentHashMap<>();

    public RepositoryServiceImpl(VfsService vfsService, NodesDaoImpl nodesDao, RepoItemOperations operations,
            ObjectProvider<RepositoryConfigService> repoConfigService,
            ObjectProvider<CentralConfigService> centralConfigService, ObjectProvider<HttpRepoFactory> httpRepoFactories,
            ObjectProvider<AddonsManager> addonsManager, ObjectProvider<ResearchService> researchService,
            ObjectProvider<OnlineMonitorService> onlineMonitorService,
            ObjectProvider<IRequestRateLimiterService> requestRateLimiterService) {
        this.vfsService = vfsService;
        this.nodesDao = nodesDao;
        this.operations = operations;
        this.repoConfigService = repoConfigService;
        this.centralConfigService = centralConfigService;
        this.httpRepoFactories = httpRepoFactories;
        this.addonsManager = addonsManager;
        this.researchService = researchService;
        this.onlineMonitorService = onlineMonitorService;
        this.requestRateLimiterService = requestRateLimiterService;
        // Last step, so every field is already set when operations receives this service and the
        // two objects reference each other.
        operations.setRepositoryService(this);
    }

    // ---- configs

    /**
     * @return the stored config of the key (a cache key gives the cache config of its remote repository),
     * null when there is none
     */
    @Nullable
    private RepoConfig storedConfig(@Nullable String repoKey) {
        // Without a config service every key resolves to null, so the server looks as if it had no
        // repositories.
        RepositoryConfigService configs = repoConfigService.getIfAvailable();
        if (configs == null || StringUtils.isBlank(repoKey)) {
            return null;
        }
        // The internal service variant is asked without validation checks; any other
        // implementation goes through the public lookup.
        RepoConfig config = configs instanceof InternalRepositoryConfigService internal
                ? internal.getRepoConfigByKeyNoValidationChecks(repoKey) : configs.getRepoConfigByKey(repoKey);
        // Fallback only when nothing is stored under the full key. Example: "libs-cache" is not
        // stored, the suffix is stripped to "libs", and if "libs" is a remote config with
        // store-artifacts-locally set, a cache config wrapping it is returned; otherwise the
        // result stays null.
        if (config == null && repoKey.endsWith(CACHE_SUFFIX)
                && storedConfig(StringUtils.removeEnd(repoKey, CACHE_SUFFIX)) instanceof RemoteRepoConfig remote
                && remote.getRepoTypeConfig() != null && remote.getRepoTypeConfig().isStoreArtifactsLocally()) {
            // A new object on each call; liveRepo compares configs with equals and resolves caches
            // through the remote, so the new identity does not force a rebuild.
            return new LocalCacheRepoConfig(remote);
        }
        return config;
    }

    /**
     * Empty when the config service is absent, so listings and allRepos return nothing instead of
     * failing.
     */
    private Collection<RepoConfig> allConfigs() {
        RepositoryConfigService configs = repoConfigService.getIfAvailable();
        return configs == null ? List.of() : configs.getAllRepoConfigs();
    }

    /**
     * The unchecked cast matches the isInstance filter applied just before it.
     */
    @SuppressWarnings("unchecked")
    private <T extends RepoConfig> List<T> configsOf(Class<T> type) {
        return allConfigs().stream().filter(type::isInstance).map(config -> (T) config).toList();
    }

    @Override
    @Nullable
    public RepoConfig getRepoConfigByKey(String repoKey) {
        // Same lookup as repoConfigByKey and getRepositoryConfigByKey, cache keys included.
        return storedConfig(repoKey);
    }

    @Override
    @Nullable
    public RepoConfig repoConfigByKey(String repoKey) {
        return storedConfig(repoKey);
    }

    @Override
    @Nullable
    public RepoConfig getRepositoryConfigByKey(String repoKey) {
        return storedConfig(repoKey);
    }

    @Override
    @Nullable
    public RealRepoConfig getRealRepoConfigByKey(String repoKey) {
        return storedConfig(repoKey) instanceof RealRepoConfig real ? real : null;
    }

    @Override
    @Nullable
    public RemoteRepoConfig getRemoteRepoConfigByKey(String repoKey) {
        return storedConfig(repoKey) instanceof RemoteRepoConfig remote ? remote : null;
    }

    @Override
    @Nullable
    public RemoteRepoConfig remoteRepoConfigByKey(String repoKey) {
        return getRemoteRepoConfigByKey(repoKey);
    }

    @Override
    @Nullable
    public LocalConfig localOrFederatedRepoConfigByKey(String repoKey) {
        RepoConfig config = storedConfig(repoKey);
        // isCache filters cache configs out, so only local and federated configs pass.
        return config instanceof LocalConfig local && !config.isCache() ? local : null;
    }

    @Override
    @Nullable
    public RepoConfig getLocalOrFederatedRepoConfigByKey(String repoKey) {
        return localOrFederatedRepoConfigByKey(repoKey);
    }

    @Override
    public List<RealRepoConfig> getLocalFederatedAndCachedRepoConfigs() {
        List<RealRepoConfig> configs = new ArrayList<>();
        // Keeps allConfigs order; a remote adds a synthesized cache config only when it stores
        // artifacts locally, and remotes that don't add nothing.
        for (RepoConfig config : allConfigs()) {
            if (config instanceof LocalConfig local) {
                configs.add(local);
            } else if (config instanceof RemoteRepoConfig remote && remote.getRepoTypeConfig() != null
                    && remote.getRepoTypeConfig().isStoreArtifactsLocally()) {
                configs.add(new LocalCacheRepoConfig(remote));
            }
        }
        return configs;
    }

    @Override
    public List<VirtualRepoConfig> getVirtualRepoConfigs() {
        return configsOf(VirtualRepoConfig.class);
    }

    @Override
    public List<RemoteRepoConfig> getRemoteRepoConfigs() {
        return configsOf(RemoteRepoConfig.class);
    }

    @Override
    public List<FederatedRepoConfig> getFederatedRepoConfigs() {
        return configsOf(FederatedRepoConfig.class);
    }

    @Override
    public List<RealRepoConfig> getLocalAndFederatedRepoConfigsExcludingInfoRepos() {
        // Local and federated configs whose package type is an info repo type are left out.
        return configsOf(LocalConfig.class).stream()
                .filter(config -> !RepositoryConfigServiceHelper.isInfoRepo(config.getPackageType()))
                .<RealRepoConfig>map(config -> config).toList();
    }

    @Override
    public Set<String> getAllRepoKeys() {
        // LinkedHashSet keeps allConfigs order and drops repeats; a locally storing remote "npm"
        // adds "npm" and right after it "npm-cache".
        Set<String> keys = new LinkedHashSet<>();
        for (RepoConfig config : allConfigs()) {
            keys.add(config.getKey());
            if (config instanceof RemoteRepoConfig remote && remote.getRepoTypeConfig() != null
                    && remote.getRepoTypeConfig().isStoreArtifactsLocally()) {
                keys.add(config.getKey() + CACHE_SUFFIX);
            }
        }
        return keys;
    }

    @Override
    public Collection<BasicRepoConfig> getAllBasicRepoConfigsView() {
        return allConfigs().stream().map(BasicRepoConfig::new).toList();
    }

    @Override
    public void upsertRepoConfig(LocalRepoConfig repoConfig) {
        // Both single-config saves go through the bulk path with reload on, so the live repository
        // is dropped at once.
        bulkUpsertRepoConfigs(List.of(repoConfig), true);
    }

    @Override
    public void updateRepoConfig(RepoConfig repoConfig) {
        bulkUpsertRepoConfigs(List.of(repoConfig), true);
    }

    @Override
    public void bulkUpsertRepoConfigs(List<? extends RepoConfig> repoConfigs, boolean reload) {
        // The config service is called with its own reload flag off; when reload is true each key
        // is then dropped here. Without the drop liveRepo still sees the changed config on next
        // lookup and rebuilds, but dropping destroys an old remote repository right away.
        requireConfigService().bulkUpsertRepoConfigs(repoConfigs, false);
        if (reload) {
            repoConfigs.forEach(config -> drop(config.getKey()));
        }
    }

    /**
     * Write paths need the service and throw, unlike read paths, which treat its absence as no
     * configs.
     */
    private RepositoryConfigService requireConfigService() {
        RepositoryConfigService configs = repoConfigService.getIfAvailable();
        if (configs == null) {
            throw new IllegalStateException("No repository config service is running");
        }
        return configs;
    }

    @Override
    public void onRepoConfigReload(Map<RepoDetailsType, List<RepoConfigReload>> repoConfigReload) {
        // Entries of every detail type are handled alike: the key is only dropped, and the live
        // repository is built again by the next lookup.
        repoConfigReload.values().forEach(reloads -> reloads.forEach(reload -> {
            log.debug("Repository '{}' {}: its live repository is rebuilt on next use", reload.getRepoKey(),
                    reload.getConfigAction());
            drop(reload.getRepoKey());
        }));
    }

    @Override
    public void reloadOnReferencedConfigChange(List<ReferencedConfigChange> changes) {
        // Here the repository's own stored config may be unchanged, so the equals check in
        // liveRepo would keep the old instance; dropping forces a rebuild against the changed
        // referenced config.
        changes.forEach(change -> drop(change.getRepoKey()));
    }

    @Override
    public BasicStatusHolder removeRepository(String repoKey) {
        // The drop runs whatever the status says; if removal was refused the config is still
        // stored and the repository is simply rebuilt on next use.
        BasicStatusHolder status = operations.removeRepository(repoKey);
        drop(repoKey);
        return status;
    }

    /**
     * Deletes the config of a removed repository.
     */
    void deleteRepoConfig(String repoKey) {
        // Only the internal config service variant can delete; with any other one removal fails
        // with IllegalStateException.
        if (requireConfigService() instanceof InternalRepositoryConfigService internal) {
            internal.deleteRepoConfig(repoKey);
        } else {
            throw new IllegalStateException("The repository config service cannot delete configs");
        }
    }

    // ---- live repositories

    private void drop(@Nullable String repoKey) {
        // A null key drops nothing; only remote repository bases are destroyed, other removed
        // entries are just forgotten.
        Repo<?, ?> old = repoKey == null ? null : live.remove(repoKey);
        if (old instanceof RemoteRepoBase<?, ?> remote) {
            remote.destroy();
        }
    }

    @Nullable
    private Repo<?, ?> liveRepo(@Nullable RepoConfig config) {
        if (config == null) {
            return null;
        }
        // A cache resolves through its remote's live repository, so cache and remote are built,
        // rebuilt and dropped together.
        if (config instanceof LocalCacheRepoConfig cache) {
            RemoteRepo<?, ?> remote = (RemoteRepo<?, ?>) liveRepo(cache.getRemoteRepoConfig());
            return remote == null ? null : remote.getLocalCacheRepo();
        }
        // Lock-free fast path: an entry built from an equal config is reused as is.
        Repo<?, ?> current = live.get(config.getKey());
        if (current != null && current.getRepoConfig().equals(config)) {
            return current;
        }
        // Builds are serialized on the map; the second check catches a build finished by another
        // thread while this one waited, so the same config is not built twice.
        synchronized (live) {
            current = live.get(config.getKey());
            if (current != null && current.getRepoConfig().equals(config)) {
                return current;
            }
            // The old instance goes into build so a remote repository can be built with it, and it
            // is destroyed only after the new one is in the map, so the map never holds a
            // destroyed repository.
            Repo<?, ?> built = build(config, current);
            live.put(config.getKey(), built);
            if (current instanceof RemoteRepoBase<?, ?> old) {
                old.destroy();
            }
            return built;
        }
    }

    private Repo<?, ?> build(RepoConfig config, @Nullable Repo<?, ?> old) {
        // storedConfig is passed as the resolver, so keys referenced from this config resolve the
        // same way, cache keys included.
        RepoBaseDescriptor descriptor = RepoDescriptors.of(config, centralConfigService.getIfAvailable(), this::storedConfig);
        // Order matters: federated configs also count as LocalConfig here, so the federated check
        // must come before the local one.
        if (config instanceof VirtualRepoConfig virtual) {
            return new VirtualRepo((VirtualRepoDescriptor) descriptor, virtual, this, centralConfigService.getIfAvailable());
        }
        if (config instanceof RemoteRepoConfig remote) {
            HttpRepoDescriptor httpDescriptor = (HttpRepoDescriptor) descriptor;
            RemoteRepo<?, ?> oldRemote = old instanceof RemoteRepo<?, ?> r ? r : null;
            // The first factory in provider order whose repo type equals the config's package type
            // builds the remote; with none matching a plain HttpRepo is built from the available
            // collaborators.
            HttpRepo httpRepo = httpRepoFactories.orderedStream()
                    .filter(factory -> factory.getRepoType() == config.getPackageType())
                    .findFirst()
                    .map(factory -> factory.build(remote, httpDescriptor, oldRemote))
                    .orElseGet(() -> new HttpRepo(httpDescriptor, remote, this, addonsManager.getIfAvailable(),
                            researchService.getIfAvailable(), oldRemote, onlineMonitorService.getIfAvailable(),
                            centralConfigService.getIfAvailable(), requestRateLimiterService.getIfAvailable()));
            // A cache repository is attached only when the remote stores artifacts locally; it
            // gets its own descriptor from the synthesized cache config and the remote as its
            // owner.
            if (httpRepo.isStoreArtifactsLocally()) {
                LocalCacheRepoConfig cacheConfig = new LocalCacheRepoConfig(remote);
                httpRepo.setLocalCacheRepo(new DbCacheRepo((LocalCacheRepoDescriptor) RepoDescriptors.of(cacheConfig,
                        centralConfigService.getIfAvailable(), this::storedConfig), cacheConfig, vfsService, httpRepo));
            }
            return httpRepo;
        }
        if (config instanceof FederatedRepoConfig federated) {
            return new DbFederatedRepo((FederatedRepoDescriptor) descriptor, federated, vfsService, this);
        }
        if (config instanceof LocalConfig local) {
            return new DbLocalRepo<>((LocalRepoDescriptor) descriptor, local, vfsService);
        }
        // Reached only by a config of a kind not handled above; cache configs never get here
        // because liveRepo handles them first.
        throw new IllegalArgumentException("Unknown kind of repository config: " + config.getClass().getName());
    }

    private List<Repo<?, ?>> allRepos() {
        Set<String> keys = new HashSet<>();
        List<Repo<?, ?>> repos = new ArrayList<>();
        // Each stored config is built or refreshed, so a full listing also rebuilds stale entries.
        for (RepoConfig config : allConfigs()) {
            keys.add(config.getKey());
            repos.add(liveRepo(config));
        }
        // Live entries whose key is no longer stored are dropped; the keys are copied with toList
        // first so drop does not remove from the key set while it is streamed.
        live.keySet().stream().filter(key -> !keys.contains(key)).toList().forEach(this::drop);
        return repos;
    }

    @Override
    @Nullable
    public Repo<?, ?> repositoryByKey(String repoKey) {
        RepoConfig config = storedConfig(repoKey);
        // An unknown key discards any stale live entry, and liveRepo(null) then returns null.
        if (config == null) {
            drop(repoKey);
        }
        return liveRepo(config);
    }

    @Override
    @Nullable
    public RemoteRepo<?, ?> remoteRepositoryByKey(String repoKey) {
        return repositoryByKey(repoKey) instanceof RemoteRepo<?, ?> remote ? remote : null;
    }

    @Override
    @Nullable
    public VirtualRepo virtualRepositoryByKey(String repoKey) {
        return repositoryByKey(repoKey) instanceof VirtualRepo virtual ? virtual : null;
    }

    @Override
    @Nullable
    public FederatedRepo federatedRepositoryByKey(String repoKey) {
        return repositoryByKey(repoKey) instanceof FederatedRepo federated ? federated : null;
    }

    @Override
    @Nullable
    public LocalRepo<?, ?> localOrFederatedRepositoryByKey(String repoKey) {
        // Cache repositories are excluded, so a "-cache" key gives null here.
        return repositoryByKey(repoKey) instanceof LocalRepo<?, ?> local && !local.isCache() ? local : null;
    }

    @Override
    @Nullable
    public LocalRepo<?, ?> localFederatedOrCachedRepositoryByKey(String repoKey) {
        Repo<?, ?> repo = repositoryByKey(repoKey);
        // A remote key yields its cache repository, so items requested under the remote land in
        // the cache; a cache key yields the cache directly through liveRepo.
        if (repo instanceof RemoteRepo<?, ?> remote) {
            return remote.getLocalCacheRepo();
        }
        return repo instanceof LocalRepo<?, ?> local ? local : null;
    }

    @Override
    @Nullable
    public StoringRepo<?, ?> storingRepositoryByKey(String repoKey) {
        Repo<?, ?> repo = repositoryByKey(repoKey);
        // Same remote-to-cache redirection as localFederatedOrCachedRepositoryByKey, but any
        // storing repository passes.
        if (repo instanceof RemoteRepo<?, ?> remote) {
            return remote.getLocalCacheRepo();
        }
        return repo instanceof StoringRepo<?, ?> storing ? storing : null;
    }

    @Override
    @Nullable
    public LocalRepo<?, ?> getLocalRepository(RepoPath repoPath) {
        return localFederatedOrCachedRepositoryByKey(repoPath.getRepoKey());
    }

    @Override
    public List<RealRepo<?, ?>> getLocalFederatedAndRemoteRepositories() {
        return allRepos().stream().filter(repo -> repo instanceof RealRepo<?, ?>)
                .<RealRepo<?, ?>>map(repo -> (RealRepo<?, ?>) repo).toList();
    }

    @Override
    public List<VirtualRepo> getVirtualRepositories() {
        return allRepos().stream().filter(VirtualRepo.class::isInstance).map(VirtualRepo.class::cast).toList();
    }

    @Override
    public List<VirtualRepoDescriptor> getVirtualReposContainingRepo(RepoDescriptor repoDescriptor) {
        // The cache suffix is stripped so a cache descriptor matches virtual repositories that
        // list its remote, e.g. "libs-cache" is looked up as "libs".
        String key = StringUtils.removeEnd(repoDescriptor.getKey(), CACHE_SUFFIX);
        List<VirtualRepoDescriptor> containing = new ArrayList<>();
        for (VirtualRepoConfig virtual : getVirtualRepoConfigs()) {
            // Each top-level virtual starts with a fresh visited set, so one search does not hide
            // members from the next.
            if (reaches(virtual, key, new HashSet<>())) {
                VirtualRepo repo = virtualRepositoryByKey(virtual.getKey());
                if (repo != null) {
                    containing.add(repo.getDescriptor());
                }
            }
        }
        return containing;
    }

    private boolean reaches(VirtualRepoConfig virtual, String key, Set<String> visited) {
        // visited stops cycles: if virtual A includes B and B includes A, the second visit of A
        // returns false instead of recursing without end.
        if (!visited.add(virtual.getKey()) || virtual.getRepoTypeConfig() == null) {
            return false;
        }
        for (String member : virtual.getRepoTypeConfig().getRepositoryRefs()) {
            // A member matches directly or, if it is itself a virtual repository, through its own
            // members.
            if (member.equals(key) || (storedConfig(member) instanceof VirtualRepoConfig nested && reaches(nested, key, visited))) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public RepoDescriptor repoDescriptorByKey(String repoKey) {
        Repo<?, ?> repo = repositoryByKey(repoKey);
        return repo == null ? null : repo.getDescriptor();
    }

    @Override
    @Nullable
    public LocalRepoDescriptor localFederatedOrCachedRepoDescriptorByKey(String repoKey) {
        LocalRepo<?, ?> repo = localFederatedOrCachedRepositoryByKey(repoKey);
        return repo == null ? null : repo.getDescriptor();
    }

    @Override
    @Nullable
    public VirtualRepoDescriptor virtualRepoDescriptorByKey(String repoKey) {
        VirtualRepo repo = virtualRepositoryByKey(repoKey);
        return repo == null ? null : repo.getDescriptor();
    }

    // ---- existence and facts

    @Override
    public boolean existsByRepoKey(String repoKey) {
        // Existence means a config resolves, so "x-cache" exists exactly when remote "x" stores
        // artifacts locally.
        return storedConfig(repoKey) != null;
    }

    @Override
    public boolean repoExists(String repoKey) {
        return existsByRepoKey(repoKey);
    }

    @Override
    public boolean existsByType(RepoDetailsType type, String repoKey) {
        RepoConfig config = storedConfig(repoKey);
        // Cache configs never count, even when their repo type would match.
        return config != null && !config.isCache() && config.getRepoType() == type;
    }

    @Override
    public boolean existsByPackageType(RepoType packageType, String repoKey) {
        RepoConfig config = storedConfig(repoKey);
        return config != null && config.getPackageType() == packageType;
    }

    @Override
    public boolean isRemoteRepoExist(String repoKey) {
        return existsByType(RepoDetailsType.REMOTE, repoKey);
    }

    @Override
    public boolean isVirtualRepoExist(String repoKey) {
        return existsByType(RepoDetailsType.VIRTUAL, repoKey);
    }

    @Override
    public boolean isPipeInfoRepository(String repoKey) {
        RepoConfig config = storedConfig(repoKey);
        return config instanceof LocalConfig && !config.isCache() && config.getPackageType() != null
                && config.getPackageType().isPipeInfo();
    }

    @Override
    public boolean isExternalSystemRepo(String repoKey) {
        // Decided from the key alone, without a config lookup.
        return SystemRepos.isObservabilityRepo(repoKey) || SystemRepos.isFullSyncRepo(repoKey)
                || SystemRepos.isGridInfoRepo(repoKey);
    }

    @Override
    public boolean existsBySha1(String sha1) {
        return nodesDao.existsBySha1(sha1);
    }

    @Override
    public boolean isRepoContainsFiles(String repoKey) {
        // storingKey makes a remote key check the files of its cache.
        return nodesDao.hasFiles(storingKey(repoKey));
    }

    @Override
    public boolean containsRealContent(String repoKey) {
        return nodesDao.hasItems(storingKey(repoKey));
    }

    @Override
    public String getDefaultDeploymentRepoKey(String virtualRepoKey) {
        RepoConfig config = storedConfig(virtualRepoKey);
        return config instanceof VirtualRepoConfig virtual && virtual.getRepoTypeConfig() != null
                ? virtual.getRepoTypeConfig().getDefaultDeploymentRepoRef() : null;
    }

    @Override
    public Set<String> convertCachedRepoKeysToRemote(Set<String> repoKeys) {
        // A "-cache" key becomes the remote key only when the stripped key is a stored remote
        // config; order is kept and repeats merge, e.g. {"a-cache", "a"} becomes {"a"}.
        return repoKeys.stream().map(key -> key.endsWith(CACHE_SUFFIX)
                        && storedConfig(StringUtils.removeEnd(key, CACHE_SUFFIX)) instanceof RemoteRepoConfig
                        ? StringUtils.removeEnd(key, CACHE_SUFFIX) : key)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * @return the key under which the items of the repository are stored: the cache key for a remote key
     */
    String storingKey(String repoKey) {
        // Example: remote "libs" maps to "libs-cache"; keys whose config is not a
        // RemoteRepoConfig, unknown keys included, stay unchanged.
        return storedConfig(repoKey) instanceof RemoteRepoConfig ? repoKey + CACHE_SUFFIX : repoKey;
    }

    RepoPath storingPath(RepoPath repoPath) {
        String key = storingKey(repoPath.getRepoKey());
        // The same path object comes back when the key is unchanged; otherwise the path is
        // rewritten into the cache repository.
        return key.equals(repoPath.getRepoKey()) ? repoPath : InternalRepoPathFactory.cacheRepoPath(repoPath);
    }

    // ---- items

    @Override
    public boolean exists(RepoPath repoPath) {
        return nodesDao.exists(storingPath(repoPath));
    }

    @Override
    public boolean isRepoPathAccepted(RepoPath repoPath) {
        Repo<?, ?> repo = repositoryByKey(repoPath.getRepoKey());
        // Virtual repositories check their path patterns; other repositories go through
        // DbLocalRepo.accepts with their base config, and an unknown key is not accepted.
        if (repo instanceof VirtualRepo virtual) {
            return virtual.isPathPatternValid(repoPath, repoPath.getPath());
        }
        return repo != null && DbLocalRepo.accepts(repo.getRepoConfig().getBaseConfig(), repoPath);
    }

    @Override
    public ItemInfo getItemInfo(RepoPath repoPath) {
        // A missing item throws here, while getStatsInfo answers null for the same case.
        ItemInfo info = nodesDao.findItem(storingPath(repoPath));
        if (info == null) {
            throw new ItemNotFoundRuntimeException("Could not find item: " + repoPath);
        }
        return info;
    }

    @Override
    public FileInfo getFileInfo(RepoPath repoPath) {
        ItemInfo info = getItemInfo(repoPath);
        // Folders are rejected with FileExpectedException; anything else is cast to FileInfo.
        if (info.isFolder()) {
            throw new FileExpectedException("A folder is stored at " + repoPath + ", not a file");
        }
        return (FileInfo) info;
    }

    @Override
    @Nullable
    public StatsInfo getStatsInfo(RepoPath repoPath) {
        ItemInfo info = nodesDao.findItem(storingPath(repoPath));
        return info == null ? null : nodesDao.getStats(info.getId());
    }

    @Override
    public Stream<ItemInfo> getChildrenStream(RepoPath folderPath) {
        return nodesDao.getChildren(storingPath(folderPath)).stream();
    }

    @Override
    public List<RepoPath> getExistingItems(List<RepoPath> repoPaths) {
        // exists runs once per path, so each path is rewritten to its storing path on its own;
        // input order is kept.
        return repoPaths.stream().filter(this::exists).toList();
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath) {
        // Read through the virtual file system, with the same not-found and folder errors as
        // getFileInfo.
        VfsItem<?> item = vfsService.getItem(storingPath(repoPath));
        if (item == null) {
            throw new ItemNotFoundRuntimeException("Could not find item: " + repoPath);
        }
        if (!(item instanceof VfsFile<?> file)) {
            throw new FileExpectedException("A folder is stored at " + repoPath + ", not a file");
        }
        return operations.handleOf(file);
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(InternalRequestContext requestContext, Repo<?, ?> repo,
            RepoResource resource) throws IOException, RepoRejectException {
        // The resource's own key picks the owner, falling back to the given repository when that
        // key does not resolve.
        Repo<?, ?> owner = Objects.requireNonNullElse(repositoryByKey(resource.getRepoKey()), repo);
        // Remote owners produce the stream themselves; only non-remote owners require the resource
        // to have been found.
        if (owner instanceof RemoteRepoBase<?, ?> remote) {
            return remote.getResourceStreamHandle(requestContext, resource);
        }
        if (!resource.isFound()) {
            throw new ItemNotFoundRuntimeException("Could not find item: " + resource.getRepoPath());
        }
        ResourceStreamHandle handle = getResourceStreamHandle(resource.getRepoPath());
        // The download is recorded only after the handle was obtained, so a failed open is not
        // counted.
        operations.downloaded(resource.getRepoPath(), requestContext.isFromAnotherArtifactory());
        return handle;
    }

    @Override
    public StatusHolder deploy(RepoPath repoPath, InputStream inputStream) {
        return operations.deploy(repoPath, inputStream);
    }

    @Override
    public void saveFileInternal(RepoPath repoPath, InputStream inputStream) throws RepoRejectException, IOException {
        // The storing repository must resolve first; a remote key is accepted through its cache,
        // and the file is then written under the storing path.
        StoringRepo<?, ?> repo = storingRepositoryByKey(repoPath.getRepoKey());
        if (repo == null) {
            throw new RepoRejectException("No repository stores items under '" + repoPath.getRepoKey() + "'");
        }
        operations.storeFile(storingPath(repoPath), inputStream, null, null, null);
    }

    @Override
    public RepoResource saveResource(StoringRepo<?, ?> repo, SaveResourceContext context)
            throws IOException, RepoRejectException {
        return operations.saveResource(repo, context);
    }

    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath) {
        return undeploy(repoPath, true, true);
    }

    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMavenMetadata, boolean pruneEmptyFolders) {
        // The path is rewritten first, so undeploying under a remote key removes the item from its
        // cache.
        return operations.undeploy(storingPath(repoPath), pruneEmptyFolders);
    }

    @Override
    public void zapFileFromVirtual(RepoPath repoPath) {
        // The path is used as given, without rewriting to a storing path.
        operations.deleteWithoutHooks(repoPath);
    }

    @Override
    public void deleteRepositoryContent(String repoKey, BasicStatusHolder statusHolder, boolean deleteOnlyContent) {
        // The key is turned into its storing key, so a remote key clears its cache content.
        operations.deleteRepositoryContent(storingKey(repoKey), statusHolder, deleteOnlyContent);
    }

    @Override
    public void deleteOrphanNodes(String repoKey, BasicStatusHolder statusHolder, boolean deleteOnlyContent) {
        operations.deleteRepositoryContent(storingKey(repoKey), statusHolder, deleteOnlyContent);
    }

    @Override
    public MoveMultiStatusHolder move(RepoPath fromRepoPath, RepoPath targetRepoPath, boolean dryRun,
            boolean suppressLayouts, boolean failFast, boolean unixStyleBehavior) {
        // The leading true selects a move, where copy passes false; the trailing true fills the
        // overwrite slot that copyToCache takes from its argument.
        return operations.moveOrCopy(true, fromRepoPath, targetRepoPath, dryRun, failFast, unixStyleBehavior, null, true);
    }

    @Override
    public MoveMultiStatusHolder move(Set<RepoPath> pathsToMove, String targetLocalRepoKey, @Nullable Properties properties,
            boolean dryRun, boolean failFast) {
        MoveMultiStatusHolder status = new MoveMultiStatusHolder();
        for (RepoPath path : pathsToMove) {
            // Each item keeps its relative path under the target key, e.g. "libs:a/b.jar" moved to
            // "release" becomes "release:a/b.jar".
            status.merge(operations.moveOrCopy(true, path, InternalRepoPathFactory.create(targetLocalRepoKey,
                    path.getPath()), dryRun, failFast, false, properties, true));
            // With failFast the loop stops after the first path whose merged status holds an
            // error; later paths are not tried.
            if (failFast && status.isError()) {
                break;
            }
        }
        return status;
    }

    @Override
    public MoveMultiStatusHolder copy(RepoPath fromRepoPath, RepoPath targetRepoPath, boolean dryRun,
            boolean suppressLayouts, boolean failFast) {
        return operations.moveOrCopy(false, fromRepoPath, targetRepoPath, dryRun, failFast, false, null, true);
    }

    @Override
    public MoveMultiStatusHolder copyToCache(RepoPath fromRepoPath, RepoPath targetRepoPath, boolean dryRun,
            boolean suppressLayouts, boolean failFast, boolean unixStyleBehavior, @Nullable Properties addProperties,
            boolean overwrite) {
        // Only the target is rewritten to its storing path, so a remote target key writes into its
        // cache while the source path stays as given.
        return operations.moveOrCopy(false, fromRepoPath, storingPath(targetRepoPath), dryRun, failFast,
                unixStyleBehavior, addProperties, overwrite);
    }
}
