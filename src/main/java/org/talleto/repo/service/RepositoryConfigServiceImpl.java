/*
 * Serves repository configs from a lazily built cache that loads database rows through the mapper,
 * and routes every write through the private save method. A save can run the validators and the
 * before-save interceptors, then stores deletes, inserts and updates in one transaction, adjusts
 * the cache, can run the after-save interceptors, and finally notifies the listeners grouped by
 * repository type. reloadRepoConfigs swaps in a new cache and notifies listeners of the difference
 * between the old and new basic configs. As an interceptor, onBeforeSave records deletion metadata
 * that deleteRepoConfig attaches later and that save clears.
 */
package org.talleto.repo.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Service;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.api.config.VirtualRepoConfigResolverService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.config.InternalCentralConfigService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.BasicRepoConfig;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.ReloadableRepositoryConfigService;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoMetadata;
import org.talleto.repo.cache.RepoConfigCache;
import org.talleto.repo.cache.RepoConfigCacheDiffCalculator;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.repo.metadata.RepoConfigChangeFactory;
import org.talleto.repo.system.SystemRepos;
import org.talleto.spring.Reloadable;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.threadlocal.cache.SupplierWithError;

import lombok.extern.slf4j.Slf4j;

/**
 * The repository config service: the configs stored in the repository configs table, read through
 * the repo config cache. A save runs the change pipeline: the {@link RepoConfigChangeValidator}
 * beans, the {@link RepoConfigChangeInterceptor} beans before the save, the store in one
 * transaction, the cache update, the interceptors after the save, then the
 * {@link RepoConfigChangeListener} beans reload the changed repositories. It is also the bean that
 * maps configs to create or update changes.
 */
@Slf4j
@Service
@Reloadable(beanClass = ReloadableRepositoryConfigService.class, initAfter = InternalCentralConfigService.class,
        listenOn = CentralConfigKey.none)
public class RepositoryConfigServiceImpl implements ReloadableRepositoryConfigService, InternalRepositoryConfigService,
        VirtualRepoConfigResolverService, RepoConfigChangesMapFunction, RepoConfigChangeInterceptor {
    /**
     * These are passed positionally to the RepoConfigCache constructor in newCache; 60,000 ms is
     * one minute and 3,600,000 ms is one hour.
     */
    private static final long CACHE_SYNC_PERIOD_MILLIS = 60_000L;
    private static final long CACHE_EXPIRATION_MILLIS = 3_600_000L;
    private static final int CACHE_BATCH_SIZE = 500;
    private static final double CACHE_OPTIMIZATION_RATIO = 0.5;

    private final RepositoryConfigStorageService storageService;
    private final InternalDbService dbService;
    private final ObjectProvider<RepoConfigChangeFactory> changeFactory;
    /**
     * This mapper is created here rather than injected. save uses it to build database rows, and
     * the cache loaders use it to turn stored blobs back into configs.
     */
    private final RepositoryConfigMapper mapper = new RepositoryConfigMapperImpl();
    /**
     * The metadata of the repositories whose removal ran the before-save hooks (which drop a repository from its
     * project), for the events of the deletion that the removal saves afterwards.
     */
    private final Map<String, RepoMetadata> removedRepoMetadata = new ConcurrentHashMap<>();
    /**
     * The field is null until the first cache() call, and null again after destroy. It must be
     * volatile for the unlocked first read in cache() and for the replacement done in
     * reloadRepoConfigs.
     */
    private volatile RepoConfigCache cache;

    public RepositoryConfigServiceImpl(RepositoryConfigStorageService storageService, InternalDbService dbService,
            ObjectProvider<RepoConfigChangeFactory> changeFactory) {
        this.storageService = storageService;
        this.dbService = dbService;
        this.changeFactory = changeFactory;
    }

    /**
     * @return true for a blank key and for the keys of the trash and support bundle repositories,
     * which cannot be managed as ordinary repositories
     */
    public static boolean isBlankTrashOrSupportBundle(String repoKey) {
        return StringUtils.isBlank(repoKey) || SystemRepos.TRASH_REPO_KEY.equals(repoKey)
                || SystemRepos.SUPPORT_BUNDLE_REPO_KEY.equals(repoKey);
    }

    @Override
    public void init() {
        // Builds the cache now instead of on the first look-up.
        cache();
    }

    @Override
    public void destroy() {
        // The field is cleared before the old cache is destroyed, so a later cache() call builds a
        // fresh cache instead of handing out the destroyed one.
        RepoConfigCache current = cache;
        cache = null;
        if (current != null) {
            current.destroy();
        }
    }

    // ---- look-ups

    @Override
    public RepoConfig getRepoConfigByKey(String repoKey) {
        // A null key returns null without asking the cache.
        return repoKey == null ? null : cache().getByKey(repoKey);
    }

    @Override
    public RepoConfig getRepoConfigByKeyNoValidationChecks(String repoKey) {
        // This method has no separate path and uses the same cache look-up as getRepoConfigByKey.
        return getRepoConfigByKey(repoKey);
    }

    @Override
    public VirtualRepoConfig getVirtualRepoConfigByKey(String repoKey) {
        // A missing key, or a config of another kind, yields null.
        return getRepoConfigByKey(repoKey) instanceof VirtualRepoConfig virtual ? virtual : null;
    }

    @Override
    public FederatedRepoConfig getFederatedRepoConfigByKey(String repoKey) {
        return getRepoConfigByKey(repoKey) instanceof FederatedRepoConfig federated ? federated : null;
    }

    @Override
    public Collection<RepoConfig> getAllRepoConfigs() {
        return cache().getAll();
    }

    @Override
    public List<RepoConfig> getRepoConfigsByType(RepoDetailsType repoType) {
        // configsOf filters the light basic configs first and then loads full configs only for the
        // keys that match.
        return configsOf(basic -> basic.getRepoType() == repoType);
    }

    @Override
    public List<RepoConfig> getRepoConfigsByPackageType(RepoType packageType) {
        return configsOf(basic -> basic.getPackageType() == packageType);
    }

    @Override
    public Set<String> getRepoConfigKeysByType(Set<RepoDetailsType> repoTypes) {
        // An empty repoTypes set yields an empty result.
        return cache().getAllBasicConfigs().stream().filter(basic -> repoTypes.contains(basic.getRepoType()))
                .map(BasicRepoConfig::getKey).collect(Collectors.toSet());
    }

    @Override
    public boolean exists(String repoKey) {
        // A null key is reported as absent.
        return repoKey != null && cache().existByKey(repoKey);
    }

    @Override
    public boolean existsByRepoKey(String repoKey) {
        return exists(repoKey);
    }

    @Override
    public Set<String> getAllRepoConfigKeys() {
        return cache().getAllRepoKeys();
    }

    @Override
    public LinkedHashSet<RepoConfig> getRepoConfigsByKeysInSpecificOrder(VirtualRepoConfig virtualRepoConfig,
            Set<String> repoKeys) {
        // The order comes from the virtual repository's refs, not from repoKeys, and keys that are
        // not refs are dropped; for example, refs [a, b, c] with repoKeys {c, a, x} give members
        // [a, c].
        Set<String> members = virtualRepoConfig.getRepoTypeConfig().getRepositoryRefs().stream()
                .filter(repoKeys::contains).collect(Collectors.toCollection(LinkedHashSet::new));
        // The merge function keeps the first config if the cache returns a key twice, which stops
        // toMap from throwing on a duplicate key.
        Map<String, RepoConfig> byKey = cache().getRepositoryConfigsByKeys(members).stream()
                .collect(Collectors.toMap(RepoConfig::getKey, Function.identity(), (first, second) -> first));
        // Members whose config the cache does not return are dropped instead of being added as
        // null.
        return members.stream().map(byKey::get).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public <T, Y extends Exception> T runWithVirtualResolveConfigCache(String virtualRepoKey,
            SupplierWithError<T, Y> supplier) throws Y {
        return cache().runWithVirtualResolveConfigCache(virtualRepoKey, supplier);
    }

    // ---- changes

    /**
     * Each config becomes a create, or an update of the stored config of its key, grouped by kind.
     */
    @Override
    public Map<RepoDetailsType, List<RepoConfigChange>> apply(Set<? extends RepoConfig> repoConfigs) {
        // An EnumMap keeps the groups in the declaration order of RepoDetailsType.
        Map<RepoDetailsType, List<RepoConfigChange>> changes = new EnumMap<>(RepoDetailsType.class);
        for (RepoConfig repoConfig : repoConfigs) {
            // The stored config decides the kind of change: none gives a create, and an existing
            // one gives an update from the stored config to the new one.
            RepoConfig stored = getRepoConfigByKey(repoConfig.getKey());
            changes.computeIfAbsent(repoConfig.getRepoType(), type -> new ArrayList<>())
                    .add(stored == null ? changeFactory.getObject().create(repoConfig)
                            : changeFactory.getObject().update(stored, repoConfig));
        }
        return changes;
    }

    @Override
    public void bulkUpsertRepoConfigs(List<? extends RepoConfig> repoConfigs, boolean skipValidation) {
        // The LinkedHashSet drops duplicate configs and keeps the first-occurrence order.
        // Validation is skipped when skipValidation is true, and both interceptor stages run.
        save(new RepoConfigChanges(apply(new LinkedHashSet<>(repoConfigs))), !skipValidation, true, true);
    }

    @Override
    public void updateRepoConfigSilently(RepoConfig repoConfig) {
        RepoConfig stored = getRepoConfigByKey(repoConfig.getKey());
        // An update needs the stored config as its old side, so an unknown key is rejected.
        if (stored == null) {
            throw new IllegalArgumentException("Repository '" + repoConfig.getKey() + "' does not exist");
        }
        // Silent means no validators and no interceptors on either side. The store, the cache
        // update and the listener notification still run.
        save(new RepoConfigChanges(RepoConfigChange.updateOf(stored, repoConfig)), false, false, false);
    }

    /**
     * Deletes the config after the removal flow has run the validators and the before-save hooks;
     * the after-save hooks and the reload run here.
     */
    @Override
    public void deleteRepoConfig(String repoKey) {
        RepoConfig stored = getRepoConfigByKey(repoKey);
        // An unknown key is a no-op.
        if (stored != null) {
            RepoConfigChange delete = changeFactory.getObject().delete(stored);
            // This attaches the metadata that onBeforeSave recorded during the removal flow, if
            // there is any.
            Optional.ofNullable(removedRepoMetadata.get(repoKey)).ifPresent(delete::setRepoMetadata);
            // The validators and the before-save hooks are off here because the removal flow has
            // already run them.
            save(new RepoConfigChanges(delete), false, false, true);
        }
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // Only deletions that carry metadata are recorded. save removes each entry once its key
        // has been deleted.
        repoConfigChanges.filterBy(ConfigAction.REPO_DELETE).stream().filter(change -> change.getRepoMetadata() != null)
                .forEach(change -> removedRepoMetadata.put(change.getRepoKey(), change.getRepoMetadata()));
    }

    @Override
    public void reloadRepoConfigs() {
        Map<String, BasicRepoConfig> before;
        // The lock keeps the swap from racing with the lazy creation in cache().
        synchronized (this) {
            RepoConfigCache old = cache;
            // With no previous cache, every config in the new cache is diffed against an empty
            // map.
            before = old == null ? Map.of() : old.getCachedBasicRepoConfigs();
            cache = newCache();
            if (old != null) {
                old.destroy();
            }
        }
        RepoConfigPropagationModel reloads =
                RepoConfigCacheDiffCalculator.calculateCacheDiff(before, cache().getCachedBasicRepoConfigs());
        // A null diff means there is nothing to notify.
        if (reloads != null) {
            notifyListeners(reloads);
        }
    }

    @Override
    public void rebuildRepoConfigCache() {
        reloadRepoConfigs();
    }

    /**
     * The flags choose only the validation and interceptor stages. The store, the cache update and
     * the notification always run.
     */
    private void save(RepoConfigChanges changes, boolean validate, boolean beforeHooks, boolean afterHooks) {
        if (validate) {
            beans(RepoConfigChangeValidator.class).forEach(validator -> validator.validate(changes));
        }
        // The interceptor list is fetched once, so the before and after stages call the same beans
        // in the same order.
        List<RepoConfigChangeInterceptor> interceptors = beans(RepoConfigChangeInterceptor.class);
        if (beforeHooks) {
            interceptors.forEach(interceptor -> interceptor.onBeforeSave(changes));
        }
        // One timestamp is used for every change in the batch.
        long now = System.currentTimeMillis();
        Set<DbRepositoryConfig> inserts = new LinkedHashSet<>();
        Set<DbRepositoryConfig> updates = new LinkedHashSet<>();
        Set<String> deletes = new LinkedHashSet<>();
        Map<String, BasicRepoConfig> upserted = new LinkedHashMap<>();
        // Passing every action returns all the changes.
        for (RepoConfigChange change : changes.filterBy(ConfigAction.values())) {
            RepoConfig config = change.getNewRepoConfig();
            // A delete needs only the key. Its new config is not used.
            if (change.getConfigAction() == ConfigAction.REPO_DELETE) {
                deletes.add(change.getRepoKey());
                continue;
            }
            // A create is stamped with now. An update whose new config has creation 0 copies the
            // old creation time; for example, an old value of 1000 stays 1000. Any other update
            // keeps the creation time it already has.
            if (change.isCreate() || config.getCreation() == 0) {
                config.setCreation(change.isCreate() ? now : change.getOldRepoConfig().getCreation());
            }
            // Modification is always set to now, for creates and updates alike.
            config.setModification(now);
            (change.isCreate() ? inserts : updates).add(mapper.repositoryConfigToDbRepositoryConfig(config));
            // The basic snapshot is taken after the timestamps are set, so the cache sees them.
            upserted.put(config.getKey(), new BasicRepoConfig(config));
        }
        // This flag is read once, before the transaction. When it is off, the storage calls get
        // empty root-folder key sets.
        boolean atomicRoots = ConstantValues.repoRootAtomicCreation.getBoolean();
        // Deletes run first, then inserts, then updates, all inside one transaction.
        dbService.invokeInTransaction("save repository configs", () -> {
            storageService.deleteByKeys(deletes);
            storageService.bulkInsertRepositoryConfigs(inserts, atomicRoots
                    ? RepoConfigRootFolderKeyExtractor.extractRootFolderKeysForInsert(changes) : Set.of());
            storageService.bulkUpdateRepositoryConfigs(updates, atomicRoots
                    ? RepoConfigRootFolderKeyExtractor.extractRootFolderKeysForUpdate(changes) : Set.of());
            return null;
        });
        // The cache and the metadata map change only after the transaction returns. If it throws,
        // both are left untouched and no hooks or listeners run.
        RepoConfigCache current = cache();
        current.deleteRepoConfigsByKeys(deletes);
        deletes.forEach(removedRepoMetadata::remove);
        current.addAndUpdateRepoConfigKeys(upserted);
        log.info("Saved repository configs: created {}, updated {}, deleted {}",
                keys(inserts), keys(updates), deletes);
        if (afterHooks) {
            // The after-save hooks receive the same changes object, with the timestamps already
            // set.
            interceptors.forEach(interceptor -> interceptor.onAfterSave(changes));
        }
        // Creates and updates go into one set and deletes into the other. notifyListeners then
        // regroups both sets by repository type.
        notifyListeners(new RepoConfigPropagationModel(
                changes.filterBy(ConfigAction.REPO_CREATE, ConfigAction.REPO_UPDATE).stream().map(this::reloadOf)
                        .collect(Collectors.toSet()),
                changes.filterBy(ConfigAction.REPO_DELETE).stream().map(this::reloadOf).collect(Collectors.toSet()),
                false));
    }

    private RepoConfigReload reloadOf(RepoConfigChange change) {
        // A delete has no new config, so the old config supplies the type, the package type and
        // the modification time.
        RepoConfig config = change.getNewRepoConfig() != null ? change.getNewRepoConfig() : change.getOldRepoConfig();
        return new RepoConfigReload(change.getRepoKey(), config.getRepoType(), config.getPackageType(),
                change.getConfigAction(), config.getModification());
    }

    /**
     * Tells the listeners of created, updated and deleted repositories (also those that the cache
     * sync finds changed in the database).
     */
    private void notifyListeners(RepoConfigPropagationModel model) {
        // Both sets are grouped by repository type into one map.
        Map<RepoDetailsType, List<RepoConfigReload>> reloads = new EnumMap<>(RepoDetailsType.class);
        Stream.concat(model.getRepoConfigCreateOrUpdate().stream(), model.getRepoConfigDelete().stream())
                .forEach(reload -> reloads.computeIfAbsent(reload.getRepoType(), type -> new ArrayList<>()).add(reload));
        // When there are no reloads, the method returns before any listener bean is looked up.
        if (reloads.isEmpty()) {
            return;
        }
        // The listeners are called in order. A RuntimeException from one listener is logged and
        // the remaining listeners still run.
        for (RepoConfigChangeListener listener : beans(RepoConfigChangeListener.class)) {
            try {
                listener.onRepoConfigReload(reloads);
            } catch (RuntimeException e) {
                log.error("Could not reload repositories {} in {}: {}", reloads, listener.getClass().getName(),
                        e.getMessage(), e);
            }
        }
    }

    private List<RepoConfig> configsOf(Predicate<BasicRepoConfig> filter) {
        // Filtering on the basic configs avoids loading full configs that do not match.
        Set<String> keys = cache().getAllBasicConfigs().stream().filter(filter).map(BasicRepoConfig::getKey)
                .collect(Collectors.toSet());
        return new ArrayList<>(cache().getRepositoryConfigsByKeys(keys));
    }

    /**
     * Double-checked locking is used here. The volatile field is read once into a local, and it is
     * read again under the lock before a new cache is built.
     */
    private RepoConfigCache cache() {
        RepoConfigCache current = cache;
        if (current == null) {
            synchronized (this) {
                if (cache == null) {
                    cache = newCache();
                }
                current = cache;
            }
        }
        return current;
    }

    private RepoConfigCache newCache() {
        // The arguments are, in order: a loader for all rows, a loader for a single key, a loader
        // for a batch of keys, the notify callback for changes the cache sync finds, and a
        // basic-config supplier built from a full reload.
        return new RepoConfigCache(CACHE_SYNC_PERIOD_MILLIS, CACHE_EXPIRATION_MILLIS, CACHE_BATCH_SIZE,
                CACHE_OPTIMIZATION_RATIO,
                () -> toConfigs(storageService.findAll()),
                key -> mapper.dbInfoBlobToRepositoryConfig(storageService.findByKey(key)),
                keys -> toConfigs(storageService.findByKeys(keys)),
                this::notifyListeners,
                () -> toConfigs(storageService.findAll()).values().stream()
                        .collect(Collectors.toMap(RepoConfig::getKey, BasicRepoConfig::new)));
    }

    private Map<String, RepoConfig> toConfigs(List<DbRepositoryConfig> rows) {
        // Rows that map to null are dropped. If two rows share a key, the later row's config
        // replaces the earlier one but keeps its first position in the LinkedHashMap.
        Map<String, RepoConfig> configs = new LinkedHashMap<>();
        rows.stream().map(mapper::dbInfoBlobToRepositoryConfig).filter(Objects::nonNull)
                .forEach(config -> configs.put(config.getKey(), config));
        return configs;
    }

    private static Set<String> keys(Set<DbRepositoryConfig> rows) {
        // Insertion order is kept, so the save log lists the keys in change order.
        return rows.stream().map(DbRepositoryConfig::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static <T> List<T> beans(Class<T> type) {
        // A fresh list is built from the context on every call, so sorting it does not touch the
        // context's map.
        List<T> beans = new ArrayList<>(ContextHelper.get().beansForType(type).values());
        // The beans are sorted by Ordered, @Order or @Priority, and beans without an order go
        // last.
        AnnotationAwareOrderComparator.sort(beans);
        return beans;
    }
}
