/*
 * Turns repository changes on lead artifacts into package index work for up to two channels: local
 * tasks that a worker pool runs against the metadata event service, and package index events sent
 * through packagesEventService. The configured JFBus mode picks the channels. OFF sends only local
 * tasks, ACTIVE sends only events, and any other mode sends both. Index, delete and
 * property-update calls all pass the same gate, isRealTimeIdxOrJfbusEnabled, before any work is
 * built. The worker pool exists only if real-time indexing was enabled when init ran, and every
 * local submission re-checks that flag. Collaborators arrive through the constructor and the
 * setters, which must all be set before the public methods are called.
 */
package org.talleto.metadata.service.indexer;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.artifactory.packageindexed.DeletePackageIndexEventOuterClass.DeletePackageIndexEvent;
import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass.PackageIndexEvent;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.ItemInfo;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.jfbus.JfbusEventingService.JfbusOperationMode;
import org.talleto.leadartifact.LeadArtifactFacade;
import org.talleto.md.Properties;
import org.talleto.metadata.service.MetadataEntityFacade;
import org.talleto.metadata.service.MetadataEventService;
import org.talleto.metadata.service.PackagesEventService;
import org.talleto.model.RepoConfig;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.metadata.client.model.MetadataPackage;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.talleto.common.ConstantValues.jfbusOperationMode;
import static org.talleto.common.ConstantValues.metadataRealTimeIndexingEnable;
import static org.talleto.common.ConstantValues.metadataRealTimeIndexingWorkers;
import static org.talleto.metadata.service.indexer.PackageIndexEventConverter.setUserProperties;

@Slf4j
@Component
public class MetadataServiceIndexHandlerImpl implements MetadataServiceIndexHandler, InternalMetadataServiceIndexHandler, DisposableBean {
    /**
     * Package types that take part in real-time indexing. A repository of any other type still
     * gets JFBus events when the mode is not OFF, because the gate ORs the two channels.
     */
    private static final Set<RepoType> REALTIME_INDEXING_PACKAGES = EnumSet.of(
            RepoType.Docker, RepoType.Npm, RepoType.Gradle, RepoType.Maven, RepoType.SBT,
            RepoType.Ivy, RepoType.P2, RepoType.Pypi, RepoType.NuGet, RepoType.Go,
            RepoType.OCI, RepoType.Debian, RepoType.Opkg, RepoType.HelmOCI, RepoType.HuggingFaceML,
            RepoType.Conda, RepoType.MachineLearning, RepoType.Terraform, RepoType.Pub, RepoType.Ansible, RepoType.Bower,
            RepoType.CRAN, RepoType.Alpine, RepoType.BazelModules, RepoType.JetBrainsPlugins, RepoType.NimModel,
            RepoType.Gems, RepoType.Puppet, RepoType.Swift, RepoType.Hex, RepoType.Conan,
            RepoType.Chef, RepoType.Cargo, RepoType.YUM, RepoType.CocoaPods, RepoType.Vagrant,
            RepoType.Skills, RepoType.AgentPackages, RepoType.Composer, RepoType.LuaRocks);
    /**
     * Header key that carries the package type on each package index event.
     */
    private static final String REPO_PACKAGE_TYPE = "repo-package-type";

    private MetadataEntityFacade metadataEntityFacade;
    private LeadArtifactFacade leadArtifactFacade;
    private MetadataEventService metadataEventService;
    private RepositoryService repositoryService;
    private ExecutorService executorService;
    /**
     * Read once in init, so changing the setting later has no effect on a running bean.
     */
    private boolean isRealTimeIndexingEnabled;
    /**
     * Work queue handed to the pool in initExecutor. It is kept as a field so warnIfQueueIsFull
     * can read the backlog. Built with no argument, it has no capacity bound.
     */
    private final BlockingQueue<Runnable> tasksBlockingQueue = new LinkedBlockingQueue<>();
    /**
     * Counts local submissions so the queue size is checked only on every 100th one.
     */
    private final AtomicInteger notifyCounter = new AtomicInteger(0);
    private final PackagesEventService packagesEventService;


    public MetadataServiceIndexHandlerImpl(PackagesEventService packagesEventService) {
        this.packagesEventService = packagesEventService;
    }

    /**
     * If the flag is false, executorService stays null. For that reason every submit path checks
     * isRealTimeIndexingEnabled before it touches the executor.
     */
    @PostConstruct
    void init() {
        isRealTimeIndexingEnabled = metadataRealTimeIndexingEnable.getBoolean();
        if (isRealTimeIndexingEnabled) {
            executorService = initExecutor();
        }
    }

    /**
     * shutdownNow interrupts running tasks and returns the queued ones without running them.
     * Because that list is ignored, pending index and delete tasks are dropped at shutdown.
     */
    @Override
    public void destroy() throws Exception {
        if (this.executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * Returns false when indexing is disabled, the path is null or empty, the repository key has
     * no config, or its package type is not in REALTIME_INDEXING_PACKAGES. Otherwise it returns
     * true.
     */
    @Override
    public boolean shouldUseRealTimeIndex(String repoPath) {
        if (!isRealTimeIndexingEnabled || isEmpty(repoPath)) {
            return false;
        }

        String repoKey = RepoPathFactory.create(repoPath).getRepoKey();
        RepoConfig repoConfig = repositoryService.getRepoConfigByKey(repoKey);
        if (repoConfig == null) {
            return false;
        }

        return REALTIME_INDEXING_PACKAGES.contains(repoConfig.getPackageType());
    }

    /**
     * The lead-artifact lookup comes last, so it runs only when at least one channel is active.
     * For example, with indexing disabled and the mode OFF, this returns false without calling
     * leadArtifactFacade.
     */
    @VisibleForTesting
    boolean isRealTimeIdxOrJfbusEnabled(RepoPath repoPath) {
        return (shouldUseRealTimeIndex(repoPath.toPath())
                || !JfbusEventingService.JfbusOperationMode.OFF.equals(jfbusOperationMode()))
                && leadArtifactFacade.isLeadArtifact(repoPath);
    }

    /**
     * The mode is parsed on every call, so a changed setting takes effect at once. valueOf is
     * case-sensitive and throws IllegalArgumentException for a name that matches no constant.
     */
    @VisibleForTesting
    JfbusEventingService.JfbusOperationMode jfbusOperationMode() {
        return JfbusOperationMode.valueOf(jfbusOperationMode.getString());
    }

    /**
     * The method fetches this bean from the context instead of calling
     * this.submitPackageDeletionAfterCommit. The call then goes through whatever wrapping the
     * container applies to the bean, which a direct self-call would bypass.
     */
    @Override
    public void deletePackageAsync(ItemInfo itemInfo, @Nullable Map<String, Collection<String>> props) {
        if (!isRealTimeIdxOrJfbusEnabled(itemInfo.getRepoPath())) {
            return;
        }

        ContextHelper.get().beanForType(InternalMetadataServiceIndexHandler.class).submitPackageDeletionAfterCommit(itemInfo, props);
    }

    @Override
    public void submitPackageDeletionAfterCommit(ItemInfo itemInfo, @Nullable Map<String, Collection<String>> props) {
        RepoPath repoPath = itemInfo.getRepoPath();
        log.debug("Submitting async delete package task to Metadata service at {}", repoPath);

        notifyJfbusOnDelete(itemInfo, props);
        if (isRealTimeIndexingEnabled && !JfbusOperationMode.ACTIVE.equals(jfbusOperationMode())) {
            executorService.submit(new MetadataDeletePackageTask(metadataEventService, repoPath));
            warnIfQueueIsFull();
        }
    }

    /**
     * Returns at once in OFF mode. Any failure while building or sending the event is caught and
     * logged, so a delete never fails because of this notification.
     */
    private void notifyJfbusOnDelete(ItemInfo itemInfo, Map<String, Collection<String>> propsMap) {
        RepoPath repoPath = itemInfo.getRepoPath();
        if (JfbusOperationMode.OFF.equals(jfbusOperationMode())) {
            return;
        }

        try {
            var pathDeletedEntity = metadataEntityFacade.createPathDeletedEntity(repoPath);
            PackageIndexEvent.Builder envelope = PackageIndexEvent.newBuilder();
            DeletePackageIndexEvent.Builder deletePackageIndexEvent = DeletePackageIndexEvent.newBuilder();

            envelope.setRepoName(pathDeletedEntity.getName());
            envelope.setLeadFilePath(pathDeletedEntity.getLeadFilePath());
            // Generated protobuf setters reject null, so optional fields are set only when
            // present.
            if (pathDeletedEntity.getType() != null) {
                envelope.setRepoPackageType(pathDeletedEntity.getType());
            }
            if (pathDeletedEntity.getDownloadCount() != null) {
                deletePackageIndexEvent.setDownloadCount(pathDeletedEntity.getDownloadCount());
            }
            setUserProperties(deletePackageIndexEvent, propsMap);

            envelope.setDeletePackageIndexEvent(deletePackageIndexEvent.build());
            var event = envelope.build();

            // The BOM factory takes Properties rather than the raw map, so the map is converted
            // first. A null map gives an empty Properties.
            var properties = convertMapToProperties(propsMap);
            Optional<MutableMetadataEntityBOM> bom = metadataEntityFacade.createMutableMetadataEntityBOM(
                    itemInfo, properties, metadataEntityFacade.getStatsIfNeeded(itemInfo));

            String pkgName;
            // Stays empty when no BOM can be built, so the event then carries no package-type
            // header.
            Map<String, String> headers = Map.of();

            if (bom.isPresent()) {
                pkgName = bom.get().getName();
                // A blank BOM name falls back to the repository key. For example, an empty name in
                // repository "npm-local" sends the event under "npm-local".
                pkgName = isNotBlank(pkgName) ? pkgName : repoPath.getRepoKey();
                // Map.of rejects a null value. A BOM without a package type therefore throws here,
                // and the catch below logs it and sends no event.
                headers = Map.of(REPO_PACKAGE_TYPE, bom.get().getPackageType());
            } else {
                log.warn("Couldn't get Package name for deleted item at {}, using repo name instead.", repoPath);
                pkgName = repoPath.getRepoKey();
            }

            packagesEventService.sendPackageIndexEvent(pkgName, event, headers);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to send package delete event for path: " + repoPath.toPath(), e);
        }
    }

    @NonNull
    private static Properties convertMapToProperties(Map<String, Collection<String>> props) {
        var properties = (Properties) new PropertiesImpl();
        if (props != null && !props.isEmpty()) {
            for (var entry : props.entrySet()) {
                properties.putAll(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }

    @Override
    public void indexPackageAsync(ItemInfo itemInfo, Properties properties) {
        RepoPath repoPath = itemInfo.getRepoPath();
        if (!isRealTimeIdxOrJfbusEnabled(repoPath)) {
            return;
        }

        Optional<MutableMetadataEntityBOM> bom = metadataEntityFacade.createMutableMetadataEntityBOM(itemInfo, properties, metadataEntityFacade.getStatsIfNeeded(itemInfo));
        if (bom.isEmpty()) {
            log.warn("Failed to create metadata entity BOM for an item at {}", repoPath);
            return;
        }

        // bom is known to be present here, so null comes only from metadataBomToMdsPackage itself
        // returning null.
        MetadataPackage metadataPackage = bom
                .map(mutableMetadataEntityBOM -> metadataEntityFacade.metadataBomToMdsPackage(mutableMetadataEntityBOM, itemInfo.getRepoPath()))
                .orElse(null);

        if (metadataPackage == null) {
            log.debug("Failed to create metadata package for an item at {}", repoPath);
            return;
        }

        // Filled in place by extractApplicationProperties from the BOM and the item's properties.
        Map<String, String> applicationProperties = new HashMap<>();
        MetadataEntityFacade.extractApplicationProperties(bom.get(), properties, applicationProperties);

        notifyMetadataIfNeeded(repoPath, metadataPackage);
        notifyJfbusIfNeeded(repoPath, metadataPackage, applicationProperties, null);
    }

    /**
     * Follows the same path as indexPackageAsync but only sends a JFBus event. No local task is
     * submitted for a property update.
     */
    private void sendPackagePropertyUpdateEvent(ItemInfo itemInfo, Properties properties) {
        RepoPath repoPath = itemInfo.getRepoPath();
        if (!isRealTimeIdxOrJfbusEnabled(repoPath)) {
            return;
        }

        Optional<MutableMetadataEntityBOM> bom = metadataEntityFacade.createMutableMetadataEntityBOM(itemInfo, properties, metadataEntityFacade.getStatsIfNeeded(itemInfo));
        if (bom.isEmpty()) {
            log.warn("Failed to create metadata entity BOM for property update at {}", repoPath);
            return;
        }

        MetadataPackage metadataPackage = bom
                .map(mutableMetadataEntityBOM -> metadataEntityFacade.metadataBomToMdsPackage(mutableMetadataEntityBOM, itemInfo.getRepoPath()))
                .orElse(null);

        if (metadataPackage == null) {
            log.debug("Failed to create metadata package for property update at {}", repoPath);
            return;
        }

        Map<String, String> applicationProperties = new HashMap<>();
        MetadataEntityFacade.extractApplicationProperties(bom.get(), properties, applicationProperties);

        // Unlike indexing, which passes null and sends no type header, this sets the "type" header
        // to a package-updated event name.
        notifyJfbusIfNeeded(repoPath, metadataPackage, applicationProperties, "com.jfrog.package.packageupdated");
    }

    @Override
    public void notifyPropertyChange(RepoPath repoPath, @Nullable Properties properties) {
        if (properties == null) {
            return;
        }

        try {
            ItemInfo itemInfo;
            try {
                itemInfo = repositoryService.getItemInfo(repoPath);
            } catch (ItemNotFoundRuntimeException e) {
                log.debug("Item not found for property change notification: {}", repoPath);
                return;
            }

            // Checked here before any BOM work is done. sendPackagePropertyUpdateEvent then checks
            // it again inside its gate.
            if (!leadArtifactFacade.isLeadArtifact(repoPath)) {
                return;
            }

            sendPackagePropertyUpdateEvent(itemInfo, properties);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "Failed to notify property change for path: " + repoPath, e);
        }
    }

    /**
     * Uses the same condition as the delete path: indexing enabled and mode not ACTIVE.
     */
    private void notifyMetadataIfNeeded(RepoPath repoPath, MetadataPackage metadataPackage) {
        if (isRealTimeIndexingEnabled && !JfbusOperationMode.ACTIVE.equals(jfbusOperationMode())) {
            log.debug("Submitting async create/update package task to Metadata service at {}", repoPath);
            executorService.submit(new MetadataCreatePackageTask(metadataEventService, metadataPackage, repoPath));
            warnIfQueueIsFull();
        }
    }

    /**
     * A null eventTypeOverride adds no "type" header. The conversion sits outside the try, so a
     * converter exception reaches the caller, while send failures are only logged.
     */
    private void notifyJfbusIfNeeded(RepoPath repoPath, MetadataPackage metadataPackage,
                                     Map<String, String> applicationProperties,
                                     String eventTypeOverride) {
        if (!JfbusOperationMode.OFF.equals(jfbusOperationMode())) {
            var event = PackageIndexEventConverter.convert(metadataPackage, applicationProperties);

            try {
                log.debug("Sending package index event for package: {}, PackageType: {}", metadataPackage.getName(), metadataPackage.getPackageType());

                // Copied into a HashMap because Map.of is immutable and the override may need to
                // be put in.
                var headers = new HashMap<>(Map.of(REPO_PACKAGE_TYPE, metadataPackage.getPackageType()));
                if (eventTypeOverride != null) {
                    headers.put("type", eventTypeOverride);
                }

                packagesEventService.sendPackageIndexEvent(metadataPackage.getName(), event, headers);
                log.debug("Successfully sent package index event for package: {}", metadataPackage.getName());
            } catch (Exception e) {
                ExceptionLogUtils.debugOrWarn(log, "Failed to send package index event for package: " + metadataPackage.getName(), e);
            }
        }
    }

    @Nonnull
    private ExecutorService initExecutor() {
        int workersCount = metadataRealTimeIndexingWorkers.getInt();
        return ArtifactoryExecutorFactory.newClassicThreadPool(
                ThreadPoolConfig.builder()
                        .corePoolSize(workersCount)
                        .maxThreads(workersCount)
                        .keepAliveTimeout(5L)
                        .keepAliveTimeoutTimeUnit(TimeUnit.MINUTES)
                        .daemon(true)
                        .queue(tasksBlockingQueue)
                        .threadNameFormat("mds-index-exec-%s")
                        .build(),
                ContextHelper.get(), true, false);
    }

    /**
     * On submissions 100, 200 and so on, the counter resets to 0 and the queue size is compared
     * with 100. For example, 150 waiting tasks at the 100th submission produce one warning. A
     * backlog that builds between checks is not reported until the next check.
     */
    private void warnIfQueueIsFull() {
        if (notifyCounter.incrementAndGet() % 100 != 0) {
            return;
        }
        notifyCounter.set(0);
        if (tasksBlockingQueue.size() > 100) {
            log.warn("Metadata service indexing Queue is full - consider adding more workers.");
        }
    }

    @Autowired
    public void setMetadataEntityFacade(MetadataEntityFacade metadataEntityFacade) {
        this.metadataEntityFacade = metadataEntityFacade;
    }

    @Autowired
    public void setLeadArtifactFacade(LeadArtifactFacade leadArtifactFacade) {
        this.leadArtifactFacade = leadArtifactFacade;
    }

    @Autowired
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * The service set here is handed to each task when it is created, so tasks use whatever value
     * is set at submission time.
     */
    @Override
    public void setMetadataEventService(MetadataEventService metadataEventService) {
        this.metadataEventService = metadataEventService;
    }
}
