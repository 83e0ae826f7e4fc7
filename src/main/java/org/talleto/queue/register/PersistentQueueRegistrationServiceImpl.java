/*
 * Keeps the in-memory registry of persistent event queues, grouped by repository key and then by
 * repository-and-cursor-type pair, along with a separate set of queues flagged to always trigger.
 * init registers queues for every existing repository, then for registrars that are not repository
 * based, then for global registrars. Repository reload events add and remove queues, and other
 * callers find queues by repository key, cursor type and variant through findQueue. Every change
 * to the two collections holds the write lock and every lookup holds the read lock. Removed queues
 * are shut down and reset only after the write lock is released.
 */
package org.talleto.queue.register;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.config.CentralConfigKey;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueCursorUtils;
import org.talleto.event.queue.QueueEventImplementor;
import org.talleto.event.queue.QueueOperations;
import org.talleto.exception.http.BadRequestException;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.LocalConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.queue.QueueCursorTypeMapper;
import org.talleto.queue.services.GlobalPersistentQueueImpl;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.queue.services.PersistentQueueCursorService;
import org.talleto.queue.services.PersistentQueueImpl;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.storage.event.EventsService;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Reloadable(beanClass = PersistentQueueRegistrationService.class, initAfter = InternalRepositoryService.class, listenOn = CentralConfigKey.none)
public class PersistentQueueRegistrationServiceImpl implements PersistentQueueRegistrationService {
    /**
     * Outer key is the repository key: the "-cache" key for remote repositories, or the queue name
     * for non-repository and global queues. Each inner multimap is created lazily as a
     * synchronized list multimap, so one RepoAndCursor bucket can hold several queues that differ
     * by variant.
     */
    private final Map<String, Multimap<RepoAndCursor, PersistentQueue>> queuesPerRepo = new ConcurrentHashMap<>();
    /**
     * A plain HashSet: it is only read or changed while readWriteLock is held, including in
     * getPersistentQueue, whose callers take the read lock first.
     */
    private final Set<PersistentQueue> alwaysTriggerQueues = Sets.newHashSet();
    /**
     * Guards both queuesPerRepo and alwaysTriggerQueues. No method takes the write lock while
     * holding the read lock, so the lock is never upgraded.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final List<QueueConfigurationRegistrar> registrars;
    private final List<GlobalQueueConfigurationRegistrar> globalRegistrars;

    private final RepositoryService repositoryService;
    private final PersistentQueueCursorService persistentQueueCursorService;
    private final EventsService eventsService;
    private final NodeEventCursorService nodeEventCursorService;

    public PersistentQueueRegistrationServiceImpl(List<QueueConfigurationRegistrar> registrars,
            List<GlobalQueueConfigurationRegistrar> globalPersistentQueues,
            RepositoryService repositoryService,
            PersistentQueueCursorService persistentQueueCursorService,
            EventsService eventsService,
            NodeEventCursorService nodeEventCursorService) {
        // Registrars that decline registration are dropped once here, so registerRepository and
        // init never consult them again.
        this.registrars = registrars.stream()
                .filter(QueueConfigurationRegistrar::shouldBeRegistered)
                .toList();
        this.globalRegistrars = globalPersistentQueues.stream()
                .filter(GlobalQueueConfigurationRegistrar::shouldRegister)
                .toList();
        this.repositoryService = repositoryService;
        this.persistentQueueCursorService = persistentQueueCursorService;
        this.eventsService = eventsService;
        this.nodeEventCursorService = nodeEventCursorService;
    }

    @Override
    public void init() {
        // Repository-based queues come first and use newRepository=false, so existing repositories
        // keep their markers unless their configuration asks for a reset.
        repositoryService.getAllRepoKeys().forEach(repoKey -> registerRepository(repoKey, false));
        // Each non-repository registrar yields one queue, keyed by its override queue name. Only
        // the first configuration returned for the empty repo key is used, and it is read before
        // createQueueIfNeeded's try block, so an empty list throws out of init.
        registrars.stream().filter(reg -> !reg.isRepoBaseRegistrar()).forEach(reg ->
                createQueueIfNeeded(reg.getOverrideQueueName(), false, reg.getConfigurations("").get(0)));
        // Global queues go straight to createQueue without an isRegistered check, so a duplicate
        // name throws IllegalStateException out of init.
        globalRegistrars.forEach(this::createGlobalQueue);
    }

    /**
     * All creations in the reload are processed before any deletion. Created repositories pass
     * newRepository=true, so a freshly created marker is reset with no arguments.
     */
    public void onRepoConfigReload(Map<RepoDetailsType, List<RepoConfigReload>> repoConfigReload) {
        repoConfigReload.values().stream()
                .flatMap(Collection::stream)
                .filter(change -> change.getConfigAction().equals(RepoConfigChange.ConfigAction.REPO_CREATE))
                .forEach(change -> registerRepository(change.getRepoKey(), true));
        repoConfigReload.values().stream()
                .flatMap(Collection::stream)
                .filter(change -> change.getConfigAction().equals(RepoConfigChange.ConfigAction.REPO_DELETE))
                .forEach(change -> deRegisterRepository(change.getRepoKey()));
    }

    /**
     * Unlike createQueueIfNeeded, this does not catch errors, so registering a name already
     * present for the same repo and cursor type throws IllegalStateException to the caller.
     */
    public void register(String repoKey, QueueConfiguration configuration) {
        createQueue(repoKey, false, configuration);
    }

    @Override
    public void register(String repoKey, QueueConfiguration configuration, PersistentQueue persistentQueue) {
        // Registers the supplied queue instance as is, with isNewRepository=false, so its marker
        // is only reset when its configuration requests it.
        createQueue(repoKey, false, persistentQueue);
    }


    @Override
    public void registerRepository(String repoKey) {
        registerRepository(repoKey, true);
    }

    /**
     * Returns without registering anything when there are no registrars, the key has no config, a
     * remote repository does not store artifacts locally, or the config is of none of the four
     * recognised kinds. Example: a remote repository "r1" that stores locally gets its queues
     * under "r1-cache".
     */
    private void registerRepository(String repoKey, boolean newRepository) {
        if (registrars.isEmpty()) {
            return;
        }
        final RepoConfig repoConfig = repositoryService.getRepoConfigByKey(repoKey);
        if (repoConfig == null) {
            return;
        }
        //if we have a remote repo that store the remote on the cache, we return the cache queues, else return nothing
        String finalRepoKey = mutateRemoteRepoKeyToCacheRepoKeyIfNeeded(repoKey, repoConfig);
        if (finalRepoKey == null) {
            return;
        }
        final Set<RepoType> repoTypes = getRepoTypes(repoConfig);
        if (Objects.isNull(repoTypes)) {
            return;
        }
        PackageType packageType = getPackageType(repoConfig);
        // Only repository-based registrars whose package type and repository types fit this
        // repository contribute. Each may return several configurations, and all of them are
        // registered under finalRepoKey.
        List<QueueConfiguration> configurations = registrars.stream()
                .filter(QueueConfigurationRegistrar::isRepoBaseRegistrar)
                .filter(registrar -> shouldCreateQueue(packageType, repoTypes, registrar))
                .map(registrar -> registrar.getConfigurations(finalRepoKey))
                .flatMap(Collection::stream)
                .toList();

        // Each configuration is created on its own, so one failure is logged and the rest are
        // still registered.
        for (QueueConfiguration queueConfiguration : configurations) {
            createQueueIfNeeded(finalRepoKey, newRepository, queueConfiguration);
        }
    }

    @Nullable
    private static String mutateRemoteRepoKeyToCacheRepoKeyIfNeeded(String currentRepoKey, RepoConfig repoConfig) {
        if (repoConfig instanceof RemoteRepoConfig remoteRepoConfig) {
            if (!remoteRepoConfig.getRepoTypeConfig().isStoreArtifactsLocally()) {
                return null;
            }
            currentRepoKey = currentRepoKey + "-cache";
        }
        return currentRepoKey;
    }

    /**
     * The existence check and the creation take the lock separately. A concurrent duplicate is
     * still stopped by the name check inside createQueue, and any exception, including that one,
     * is logged here rather than aborting init or a reload.
     */
    private void createQueueIfNeeded(String key, boolean isNewRepository, QueueConfiguration queueConfiguration) {
        try {
            if (!isRegistered(key, queueConfiguration.getCursorType(), queueConfiguration.getVariant())) {
                createQueue(key, isNewRepository, queueConfiguration);
            }
        } catch (Exception e) {
            log.error("An error occurred while trying to register key '{}' to queue: {}", key, e.getMessage(), e);
        }
    }

    private void createGlobalQueue(GlobalQueueConfigurationRegistrar registrar) {
        final QueueConfiguration queueConfiguration = registrar.getQueueConfiguration();
        final String queueName = registrar.getQueueName();
        // Global queues use GlobalPersistentQueueImpl and are stored under their queue name as if
        // it were a repository key.
        final PersistentQueue globalPersistentQueue = new GlobalPersistentQueueImpl(queueConfiguration, queueName);
        createQueue(queueName, false, globalPersistentQueue);
    }

    @VisibleForTesting
    public void createQueue(String repoKey, boolean isNewRepository, QueueConfiguration queueConfiguration) {
        // Wraps the configuration in a PersistentQueueImpl bound to repoKey and delegates to the
        // overload below.
        PersistentQueue persistentQueue = new PersistentQueueImpl(queueConfiguration, repoKey);
        createQueue(repoKey, isNewRepository, persistentQueue);
    }

    @VisibleForTesting
    void createQueue(String repoKey, boolean isNewRepository, PersistentQueue persistentQueue) {
        QueueConfiguration queueConfiguration = persistentQueue.getQueueConfiguration();
        QueueCursorType cursorType = queueConfiguration.getCursorType();
        try {
            readWriteLock.writeLock().lock();

            // The duplicate-name check runs before the marker is touched, so a rejected queue
            // leaves no marker changes behind.
            RepoAndCursor key = getRepoAndCursor(repoKey, cursorType, persistentQueue);

            boolean markerCreated = persistentQueue.createMarkerIfNotExists();
            // A reset happens only when the marker was just created and either the repository is
            // new or the configuration asks for it. A new repository uses the no-argument reset,
            // which takes precedence when both hold. Otherwise the queue is reset to the latest
            // event id cached by the cursor service. With an existing repository and the flag off,
            // a newly created marker is left as is.
            if ((isNewRepository || queueConfiguration.isResetEventMarkerOnCreation()) && markerCreated) {
                if (isNewRepository) {
                    persistentQueue.reset();
                } else {
                    persistentQueue.reset(repoKey, persistentQueueCursorService.getCachedLatestEventId());
                }
            }
            Multimap<RepoAndCursor, PersistentQueue> queues = queuesPerRepo
                    .computeIfAbsent(repoKey, k -> Multimaps.synchronizedListMultimap(ArrayListMultimap.create()));
            queues.put(key, persistentQueue);

            // Always-trigger queues are also tracked in the set that getConstantQueues and the
            // constant-queue methods search.
            if (persistentQueue.shouldAlwaysTrigger()) {
                alwaysTriggerQueues.add(persistentQueue);
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
        // Logged after the lock is released to keep the critical section short.
        log.debug("Queue created, name: {}, repo: {}", persistentQueue.getName(), repoKey);
    }

    private boolean shouldCreateQueue(PackageType packageType, Set<RepoType> repoTypes, QueueConfigurationRegistrar configuration) {
        // A registrar with no package type matches any repository. A repository whose package type
        // could not be resolved (null) matches only such registrars.
        boolean packageTypeMatch = Objects.isNull(configuration.getPackageType()) ||
                Objects.equals(configuration.getPackageType(), packageType);
        // An empty registrar type list matches everything. Otherwise it must include every type of
        // the repository. Example: a local cache repo has {REMOTE, LOCAL}, so a registrar listing
        // only LOCAL is skipped, while one listing LOCAL and REMOTE matches.
        boolean repoTypeMatch = CollectionUtils.isEmpty(configuration.getRepoTypes()) ||
                configuration.getRepoTypes().containsAll(repoTypes);

        return packageTypeMatch && repoTypeMatch;
    }

    private PackageType getPackageType(RepoConfig repoConfig) {
        try {
            // The type string is upper-cased and matched to an enum constant name. Any failure,
            // including a null along the chain or an unknown name, yields null instead of an
            // exception.
            return PackageType.valueOf(repoConfig.getPackageType().getType().toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private Set<RepoType> getRepoTypes(RepoConfig repoConfig) {
        // Cache configs are tested first, so they get both REMOTE and LOCAL even if they also
        // satisfy a later instanceof check.
        if (repoConfig instanceof LocalCacheRepoConfig) {
            return Set.of(RepoType.REMOTE, RepoType.LOCAL);
        }
        if (repoConfig instanceof LocalConfig) {
            return Set.of(RepoType.LOCAL);
        }
        if (repoConfig instanceof RemoteRepoConfig) {
            return Set.of(RepoType.REMOTE);
        }
        if (repoConfig instanceof VirtualRepoConfig) {
            return Set.of(RepoType.VIRTUAL);
        }
        // An unrecognised config kind returns null, which makes registerRepository skip the
        // repository.
        return null;
    }

    public void deRegister(String repoKey, QueueCursorType type, String variant) {
        // The lookup and the removal take the lock separately. The queue is removed by identity
        // from its RepoAndCursor bucket and from the always-trigger set under the write lock.
        // Shutdown and the reset(true) call happen after unlock. A missing queue only produces a
        // debug log.
        findQueue(repoKey, type, variant).ifPresentOrElse(queue -> {
            try {
                readWriteLock.writeLock().lock();
                Multimap<RepoAndCursor, PersistentQueue> repoAndCursorPersistentQueueMultimap = queuesPerRepo.get(repoKey);
                if (repoAndCursorPersistentQueueMultimap != null) {
                    repoAndCursorPersistentQueueMultimap.remove(new RepoAndCursor(repoKey, type), queue);
                }
                alwaysTriggerQueues.remove(queue);
                log.info("Queue removed, name: {}, repo: {}", queue.getName(), repoKey);
            } finally {
                readWriteLock.writeLock().unlock();
            }
            queue.shutdown();
            queue.reset(true);
        }, () -> log.debug("Cannot found a queue for {} {} {}", repoKey, type, variant));

    }

    @Override
    public void deRegisterRepository(String repoKey) {
        log.debug("Removing all queues for repo {}", repoKey);
        // Stays null when nothing was registered, which selects the "no queues" branch below.
        List<PersistentQueue> removedQueues = null;
        try {
            readWriteLock.writeLock().lock();
            // The whole per-repository multimap is removed in one step, so later lookups for this
            // key find nothing even before shutdown finishes.
            Multimap<RepoAndCursor, PersistentQueue> removed = queuesPerRepo.remove(repoKey);
            if (removed != null && !removed.isEmpty()) {
                // Copied into a list so the queues can be shut down after the lock is released.
                removedQueues = removed.values().stream().toList();
                removedQueues.forEach(alwaysTriggerQueues::remove);
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
        if (removedQueues != null && !removedQueues.isEmpty()) {
            log.info("Unregistering {} queues for repo {}", removedQueues.size(), repoKey);
            // Shutting down is done outside of the write lock
            removedQueues.forEach(PersistentQueue::shutdown);
            removedQueues.forEach(queue -> queue.reset(true));
        } else {
            log.debug("No queues found for {} ", repoKey);
        }
    }

    @Override
    public Collection<PersistentQueue> getQueues(String repoKey, QueueCursorType cursorType) {
        try {
            readWriteLock.readLock().lock();
            Multimap<RepoAndCursor, PersistentQueue> repoAndCursorPersistentQueueMultimap = queuesPerRepo.get(repoKey);
            if (repoAndCursorPersistentQueueMultimap != null) {

                // Returns a new list copy, so callers iterate without holding the lock and later
                // registrations do not change their result. An unknown repo or cursor type yields
                // an empty list.
                return Lists.newArrayList(repoAndCursorPersistentQueueMultimap.get(new RepoAndCursor(repoKey, cursorType)));
            }
        } finally {
            readWriteLock.readLock().unlock();
        }

        return Lists.newArrayList();
    }


    @Override
    public Collection<PersistentQueue> getQueues(Set<String> reposKey) {
        try {
            readWriteLock.readLock().lock();

            // Keys with no registered queues are skipped. Collecting to a set removes a queue that
            // appears under more than one of the given keys.
            return reposKey.stream()
                    .map(queuesPerRepo::get)
                    .filter(Objects::nonNull)
                    .flatMap(queues -> queues.values().stream())
                    .collect(Collectors.toSet());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public Collection<PersistentQueue> getAllQueues() {
        try {
            readWriteLock.readLock().lock();

            // Returns a snapshot set of every queue across all keys, taken under the read lock.
            return queuesPerRepo.values().stream()
                    .filter(Objects::nonNull)
                    .flatMap(queues -> queues.values().stream())
                    .collect(Collectors.toSet());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public boolean isRegistered(String repoKey, QueueCursorType type, String variant) {
        // True only when a queue with exactly this variant exists for the repository and cursor
        // type.
        return findQueue(repoKey, type, variant).isPresent();
    }

    @Override
    public void resetQueueIfExist(String repoKey, QueueCursorType type, String variant) {
        try {
            // Does nothing when the queue is absent. Reset failures are logged rather than thrown.
            if (isRegistered(repoKey, type, variant)) {
                getQueueOperations(repoKey, type, variant).reset();
            }
        } catch (Exception e) {
            log.error("Failed to reset queue for repo {} with an error: {}", repoKey, e.getMessage(), e);
        }
    }

    public QueueOperations getQueueOperations(String repoKey, QueueCursorType type, String variant) {
        // Unlike findQueue, a missing queue is an error here: it throws a RuntimeException naming
        // the type, repo and variant.
        return findQueue(repoKey, type, variant).orElseThrow(() ->
                new RuntimeException(String.format("Couldn't find Queue for %s %s %s", type, repoKey, variant)));
    }

    @Override
    public void copyQueue(String repoKey, String oldVariant, String newVariant,
            QueueCursorType queueCursorType, QueueEventImplementor implementor) {

        // Already having the new variant is treated as done: the method returns with a warning and
        // the existing queue is left untouched.
        boolean registered = isRegistered(repoKey, queueCursorType, newVariant);
        if (registered) {
            log.warn("The queue already created for repoKey {}, remote member {}", repoKey, newVariant);
            return;
        }

        log.debug("Found unregistered member: {} staring to copy queue", newVariant);
        // Built before the lock is taken. If the old variant is not registered,
        // getQueueConfigurationOfOldVariant throws IllegalStateException and nothing is
        // registered.
        PersistentQueue persistentQueue = copyPersistentQueue(repoKey, oldVariant, newVariant, queueCursorType,
                implementor);
        String oldVariantCursor;
        try {
            readWriteLock.writeLock().lock();
            // The name check, the cursor copy and the insertion happen under one write lock. If
            // copyCursor throws, the new queue is never added. No marker is created here: the new
            // queue starts from the old variant's cursor.
            RepoAndCursor key = getRepoAndCursor(repoKey, queueCursorType, persistentQueue);
            oldVariantCursor = copyCursor(repoKey, oldVariant, queueCursorType, persistentQueue);
            queuesPerRepo.computeIfAbsent(repoKey, k -> Multimaps.synchronizedListMultimap(ArrayListMultimap.create()))
                    .put(key, persistentQueue);

            if (persistentQueue.shouldAlwaysTrigger()) {
                alwaysTriggerQueues.add(persistentQueue);
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
        log.debug("Copy queue successfully, new queue created with name: {}, repo: {}, marker from existing queue name {} ",
                persistentQueue.getName(), repoKey, oldVariantCursor);
    }

    @Nonnull
    private String copyCursor(String repoKey, String oldVariant, QueueCursorType queueCursorType,
            PersistentQueue persistentQueue) {
        // The old variant's cursor name is derived from the repo key, cursor type and old variant,
        // then copied into the new queue for the same cursor type.
        String oldVariantCursor = QueueCursorUtils.getCursorName(repoKey, queueCursorType, oldVariant);
        persistentQueue.copyCursor(oldVariantCursor, queueCursorType);
        return oldVariantCursor;
    }

    @Nonnull
    private PersistentQueue copyPersistentQueue(String repoKey, String oldVariant, String newVariant,
            QueueCursorType queueCursorType, QueueEventImplementor implementor) {
        QueueConfiguration queueConfiguration = getQueueConfigurationOfOldVariant(repoKey, oldVariant, queueCursorType);
        queueConfiguration = copyBuildConfigurationWithVariant(newVariant, implementor, queueConfiguration);
        PersistentQueue persistentQueue = new PersistentQueueImpl(queueConfiguration, repoKey);
        log.debug("Queue successfully copied from variant {} to variant {} with the name: {}", oldVariant, newVariant,
                persistentQueue.getName());
        return persistentQueue;
    }

    QueueConfiguration copyBuildConfigurationWithVariant(String newVariant, QueueEventImplementor implementor,
            QueueConfiguration queueConfiguration) {
        // Every setting of the old configuration is carried over except the variant and the
        // implementor, which come from the caller.
        return QueueConfiguration.builder()
                .name(queueConfiguration.getName())
                .triggerDecorator(queueConfiguration.getTriggerDecorator())
                .cursorType(queueConfiguration.getCursorType())
                .variant(newVariant)
                .reductionBehaviours(queueConfiguration.getReductionBehaviours())
                .filter(queueConfiguration.getFilter())
                .implementor(implementor)
                .aggregatorConfig(queueConfiguration.getAggregatorConfig())
                .backoffSupplier(queueConfiguration.getBackoffSupplier())
                .enableErrorSupport(queueConfiguration.isEnableErrorSupport())
                .fileSuffix(queueConfiguration.getFileSuffix())
                .maxBulkSize(queueConfiguration.getMaxBulkSize())
                .resetEventMarkerOnCreation(queueConfiguration.isResetEventMarkerOnCreation())
                .maxErrorRetries(queueConfiguration.getMaxErrorRetries())
                .errorOverflowLimit(queueConfiguration.getErrorOverflowLimit())
                .build();
    }

    QueueConfiguration getQueueConfigurationOfOldVariant(String repoKey, String oldVariant,
            QueueCursorType queueCursorType) {
        Collection<PersistentQueue> persistentQueues;
        try {
            // Takes a snapshot of the bucket under the read lock. The variant search then runs on
            // the copy after unlocking.
            readWriteLock.readLock().lock();
            Multimap<RepoAndCursor, PersistentQueue> queues = queuesPerRepo.get(repoKey);
            persistentQueues = queues == null ? Lists.newArrayList()
                    : Lists.newArrayList(queues.get(new RepoAndCursor(repoKey, queueCursorType)));
        } finally {
            readWriteLock.readLock().unlock();
        }

        // The first queue whose variant equals oldVariant supplies the configuration.
        Optional<PersistentQueue> oldVariantQueue = persistentQueues.stream()
                .filter(q -> q.getQueueConfiguration().getVariant().equals(oldVariant))
                .findFirst();

        if (oldVariantQueue.isEmpty()) {
            log.warn("Copy queue failed, Cant find queue with repoKey {}, remote member {}", repoKey, oldVariant);
            throw new IllegalStateException(String.format("Copy queue failed, Cant find queue with repoKey %s, " +
                    "remote member %s", repoKey, oldVariant));
        }
        log.debug("Found old member to copy: {} staring to copy queue", oldVariant);
        return oldVariantQueue.get().getQueueConfiguration();
    }

    @Nonnull
    private RepoAndCursor getRepoAndCursor(String repoKey, QueueCursorType cursorType, PersistentQueue persistentQueue) {
        RepoAndCursor key = new RepoAndCursor(repoKey, cursorType);

        Multimap<RepoAndCursor, PersistentQueue> queues = queuesPerRepo.get(repoKey);
        if (queues != null) {
            if (queues.get(key).stream().anyMatch(q -> q.getName().equals(persistentQueue.getName()))) {
                throw new IllegalStateException(String.format("found queue with same name %s", persistentQueue.getName()));
            }
        }
        return key;
    }

    @Override
    public Optional<PersistentQueue> findQueue(String repoKey, QueueCursorType type, String variant) {
        try {
            readWriteLock.readLock().lock();
            Multimap<RepoAndCursor, PersistentQueue> queues = queuesPerRepo.get(repoKey);
            if (queues == null) {
                return Optional.empty();
            }

            // Queues of one repo and cursor type are told apart only by variant, and the first
            // equal variant wins.
            Collection<PersistentQueue> persistentQueues = queues.get(new RepoAndCursor(repoKey, type));

            return persistentQueues.stream()
                    .filter(q -> q.getQueueConfiguration().getVariant().equals(variant))
                    .findFirst();

        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public Collection<PersistentQueue> getConstantQueues() {
        try {
            readWriteLock.readLock().lock();
            // Returns a copy so callers can iterate after the read lock is released.
            return Sets.newHashSet(alwaysTriggerQueues);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public NodeEventCursorStatus getConstantQueueState(String cursorType) {
        // Matching ignores case, so a lower-case cursor type name is accepted. An unknown name, or
        // no always-trigger queue of that type, results in BadRequestException.
        if (!EnumUtils.isValidEnum(QueueCursorType.class, cursorType.toUpperCase())) {
            throw new BadRequestException("Provided cursor type is not valid");
        }
        QueueCursorType requestedCursorType = QueueCursorType.valueOf(cursorType.toUpperCase());
        try {
            readWriteLock.readLock().lock();
            PersistentQueue foundPersistentQueue = getPersistentQueue(requestedCursorType);
            return foundPersistentQueue.getCurrentMarkerCursorForQueue().getStatus();
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public void updateConstantQueue(QueueCursorType cursorType, NodeEventCursorStatus status, long timeToReset) {
        // The read lock only keeps the queue registered while it is repositioned. It does not
        // serialise concurrent updates to the same queue.
        try {
            readWriteLock.readLock().lock();
            PersistentQueue foundPersistentQueue = getPersistentQueue(cursorType);
            NodeEventCursorType nodeEventCursorType = QueueCursorTypeMapper.get(
                    foundPersistentQueue.getQueueConfiguration().getCursorType());
            // Timestamp-based cursors are reset directly to timeToReset using the queue name.
            // Id-based cursors are reset to the first event id after that timestamp using the repo
            // key.
            if (nodeEventCursorType.isTimestampType()) {
                log.info("Resetting the queue by timestamp to {}", timeToReset);
                foundPersistentQueue.reset(foundPersistentQueue.getName(), timeToReset);
            } else {
                log.debug("Resetting the queue by id. Searching for the first event id for the given timestamp {}", timeToReset);
                final long firstEventIdAfterProvidedTimestamp = eventsService.getFirstEventIdAfterProvidedTimestamp(
                        timeToReset, foundPersistentQueue.getName(),
                        foundPersistentQueue.getQueueConfiguration().getCursorType().name());
                // -1 means no event follows the timestamp. Only the stored cursor status is
                // updated, by queue name. The queue is neither reset nor given updateStatus.
                if (firstEventIdAfterProvidedTimestamp == -1) {
                    log.debug("No events found after the provided timestamp. Updating queue: {} to status: {}",
                            foundPersistentQueue.getName(), status);
                    nodeEventCursorService.updateCursorWithStatus(foundPersistentQueue.getName(), status);
                    return;
                }
                log.info("Resetting to the given id: {}", firstEventIdAfterProvidedTimestamp);
                foundPersistentQueue.reset(foundPersistentQueue.getRepoKey(), firstEventIdAfterProvidedTimestamp);
            }
            log.debug("Updating to status: {}", status);
            // Reached only after a successful reset on either branch.
            foundPersistentQueue.updateStatus(status);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public void updateConstantQueueStatus(QueueCursorType cursorType, NodeEventCursorStatus status) {
        log.info("Updating Constant Queue status to: {}", status);
        try {
            readWriteLock.readLock().lock();
            PersistentQueue foundPersistentQueue = getPersistentQueue(cursorType);
            // Changes only the status, with no repositioning of the cursor.
            foundPersistentQueue.updateStatus(status);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    private PersistentQueue getPersistentQueue(QueueCursorType cursorType) {
        // Searches only always-trigger queues and takes the first with a matching cursor type. If
        // several share a type, the HashSet's iteration order decides which one is returned.
        // Callers must already hold the lock.
        return alwaysTriggerQueues.stream().filter(persistentQueue ->
                        persistentQueue.getQueueConfiguration().getCursorType().equals(cursorType)).findFirst()
                .orElseThrow(() -> new BadRequestException("No queue found for cursor type %s".formatted(cursorType)));
    }

    @Override
    public void destroy() {
        // Unlike the deregistration methods, shutdown runs while the write lock is held, and no
        // queue is reset. Both collections are emptied afterwards.
        readWriteLock.writeLock().lock();
        try {
            queuesPerRepo.values().stream()
                    .flatMap(queue -> queue.values().stream())
                    .forEach(PersistentQueue::shutdown);
            queuesPerRepo.clear();
            alwaysTriggerQueues.clear();
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }
}
