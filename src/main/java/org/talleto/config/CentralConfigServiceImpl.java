/*
 * Readers take the volatile descriptor field without locking, while saves go through the
 * synchronized save method and replace the field as a whole with a descriptor parsed back from the
 * XML just stored. Copies and stored forms are both made by writing the descriptor to XML and
 * reading it again, so getMutableDescriptor hands out an object separate from the live one. init
 * must run first to set the descriptor; onContextCreated then runs the repository upgrade on a
 * copy and swaps that copy in only when the upgrade reports a change. Validation, interceptor and
 * handler beans are looked up from the application context on each call and sorted by their order
 * annotations.
 */
package org.talleto.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.jfrog.common.config.diff.DataDiff;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;
import org.talleto.api.config.ArtifactorySystemConfig;
import org.talleto.api.config.BaseUrlModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.reader.CentralConfigReader;
import org.talleto.descriptor.reader.CentralConfigWriter;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.confighandler.ConfigChangeEventHandler;
import org.talleto.repo.confighandler.ConfigChangeWorkItem;
import org.talleto.repo.confighandler.manager.ConfigChangeEventHandlerManager;
import org.talleto.repo.confighandler.manager.ConfigChangeEventHandlerManagerImpl;
import org.talleto.repo.converter.RepositoriesConfigSubConverter;
import org.talleto.repo.migration.RepoDescriptorsUpgradeProcessor;
import org.talleto.repo.service.RepoConfigBootstrapStorageHelperFactory;
import org.talleto.spring.ArtifactoryApplicationContext;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.Reloadable;
import org.talleto.spring.ReloadableBean;
import org.talleto.storage.db.DbService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.talleto.system.config.change.event.SystemConfigChangeEvent.SystemConfigChangeEventType;

import lombok.extern.slf4j.Slf4j;

import static org.talleto.repo.confighandler.manager.UpdateOrReloadStrategyFactory.UpdateOrReloadStrategyMode.SYSTEM_STARTUP;

/**
 * The central configuration, kept in the configs table as XML and in memory as a descriptor. At
 * start it is read from {@code etc/artifactory.config.import.xml} when that file exists (an import
 * replaces the stored configuration), else from the configs table, else (first start) from
 * {@code etc/artifactory.config.bootstrap.xml}, which gets a plain default when missing; an import
 * over a stored configuration mends the repositories that refer to what it changed. A save diffs
 * the new descriptor against the current one, runs the diff validations and configuration change
 * interceptors, stores it, hands the change to the config change handlers (the repositories that
 * refer to a changed or removed proxy, layout, property set, key pair or base URL) and reloads the
 * reloadable beans whose {@link Reloadable#listenOn()} part changed.
 */
@Slf4j
@Service
@Reloadable(beanClass = InternalCentralConfigService.class, initAfter = DbService.class, listenOn = CentralConfigKey.none)
public class CentralConfigServiceImpl implements InternalCentralConfigService, ContextCreationListener {
    /**
     * Key of the XML in the configs table, used by every read and write in this class.
     */
    static final String CONFIG_NAME = "artifactory.config.xml";
    /**
     * Classpath resource copied to the bootstrap file when that file does not exist yet.
     */
    private static final String DEFAULT_CONFIG_RESOURCE = "/central-config.default.xml";

    private final ConfigsService configsService;
    /**
     * Null until init runs; each change assigns a new object, so a reader sees either the whole
     * old descriptor or the whole new one.
     */
    private volatile CentralConfigDescriptorImpl descriptor;
    /**
     * True between onContextCreated and destroy.
     */
    private volatile boolean contextCreated;

    public CentralConfigServiceImpl(ConfigsService configsService) {
        this.configsService = configsService;
    }

    @Override
    public void init() {
        ArtifactoryHome home = ArtifactoryHome.get();
        String xml;
        // Read before the branch so that an import can later be compared with what was stored
        // before it.
        String stored = configsService.getConfig(CONFIG_NAME);
        // The import file is checked first, so it wins over a stored configuration.
        if (home.getArtifactoryConfigImportFile().exists()) {
            log.info("Importing the central configuration from {}", home.getArtifactoryConfigImportFile());
            xml = home.getImportConfigXml();
        } else {
            // A stored configuration is used as it is and nothing is written back.
            if (stored != null) {
                descriptor = read(stored);
                return;
            }
            // Runs only on a first start, when neither an import file nor a stored configuration
            // exists.
            writeDefaultIfMissing(home.getArtifactoryConfigBootstrapFile());
            log.info("Reading the first central configuration from {}", home.getArtifactoryConfigBootstrapFile());
            xml = home.getBootstrapConfigXml();
        }
        descriptor = read(xml);
        // Stores the descriptor's own XML output rather than the input text, so what is kept is
        // what the reader understood.
        configsService.addOrUpdateConfig(CONFIG_NAME, new CentralConfigWriter().write(descriptor),
                System.currentTimeMillis());
        // Only an import over an existing configuration has an old descriptor to compare with; a
        // first start skips this.
        if (stored != null) {
            // the repositories that refer to what the import changed are mended at once (startup strategy)
            new ConfigChangeEventHandlerManagerImpl(beans(ConfigChangeEventHandler.class), SYSTEM_STARTUP)
                    .handle(new ConfigChangeWorkItem(descriptorEvent(read(stored), descriptor)));
        }
    }

    @Override
    public void onContextCreated() {
        // Set before the upgrade runs, so isContextCreated already answers true while it is in
        // progress.
        contextCreated = true;
        // repositories still declared in the imported or stored XML move to the repository configs
        CentralConfigDescriptorImpl upgraded = copy(descriptor);
        // The upgrade edits a copy and is handed store as a callback; it returns true only when it
        // changed something.
        if (new RepoDescriptorsUpgradeProcessor(this::store, configsService, new LinkedHashSet<>(beans(RepositoriesConfigSubConverter.class)),
                RepoConfigBootstrapStorageHelperFactory.create(), ContextHelper.get()).doUpgradeIfNeeded(upgraded)) {
            // Without a change nothing is stored and the live descriptor stays as it was.
            store(upgraded);
            descriptor = upgraded;
        }
    }

    @Override
    public void destroy() {
        contextCreated = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends CentralConfigDescriptor> T getDescriptor() {
        // Unchecked cast: if the caller asks for the wrong type, the ClassCastException happens at
        // the call site, not here.
        return (T) descriptor;
    }

    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        // Null before init, because copy passes null through.
        return copy(descriptor);
    }

    @Override
    public synchronized void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor newDescriptor) {
        // The writer accepts only this implementation class, so any other descriptor is refused
        // before anything runs.
        if (!(newDescriptor instanceof CentralConfigDescriptorImpl)) {
            throw new IllegalArgumentException("Not a central configuration of this server: " + newDescriptor);
        }
        // Old descriptor captured under the lock; it is the baseline for the diff, the after-save
        // hooks, the change event and the reloads.
        CentralConfigDescriptorImpl oldDescriptor = descriptor;
        List<DataDiff<?>> diff = new ArrayList<>();
        DiffResult<?> result = ArtifactoryConfigDiffUtil.findDiff(oldDescriptor, newDescriptor);
        // Each diff entry keeps its field name path with its old and new values; those names are
        // what listensOn matches.
        result.getDiffs().forEach(d -> diff.add(new DataDiff<>(d.getFieldName(), d.getLeft(), d.getRight())));
        // A validation that throws stops the save before anything is stored.
        beans(CentralConfigDiffValidation.class).forEach(validation -> validation.validate(diff));
        List<ConfigurationChangesInterceptor> interceptors = beans(ConfigurationChangesInterceptor.class);
        // Before-save hooks receive the caller's object, so changes they make to it are saved too,
        // and a hook that throws stops the save.
        interceptors.forEach(interceptor -> interceptor.onBeforeSave(newDescriptor));
        // the saved descriptor is a copy, so later edits of the caller's object do not reach it
        String xml = new CentralConfigWriter().write((CentralConfigDescriptorImpl) newDescriptor);
        configsService.addOrUpdateConfig(CONFIG_NAME, xml, System.currentTimeMillis());
        // The in-memory descriptor is parsed from exactly the XML that was stored.
        descriptor = read(xml);
        log.info("Central configuration saved ({} changes)", diff.size());
        // After-save hooks run only once the new descriptor is stored and live.
        interceptors.forEach(interceptor -> interceptor.onAfterSave(descriptor, oldDescriptor));
        // repositories that refer to what changed: removals handled now, creations and updates on the
        // config change work queue
        ConfigChangeEventHandlerManager manager = ContextHelper.get().beanForType(ConfigChangeEventHandlerManager.class);
        manager.handle(manager.handleOnlyConfigDescriptorDeleteChange(
                new ConfigChangeWorkItem(descriptorEvent(oldDescriptor, descriptor))));
        if (ContextHelper.get() instanceof ArtifactoryApplicationContext context) {
            for (ReloadableBean bean : context.reloadableBeansInInitOrder()) {
                // Looks at the target class so that the annotation is found on beans wrapped in
                // proxies.
                Reloadable reloadable = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), Reloadable.class);
                // Skips this service. For example, a bean listening on proxies is reloaded when a
                // diff name is proxies or starts with proxies».
                if (bean != this && reloadable != null && listensOn(reloadable.listenOn(), diff)) {
                    // Reloaded beans get the old descriptor and the diff; the new descriptor is
                    // already live.
                    bean.reload(oldDescriptor, diff);
                }
            }
        }
    }

    @Override
    public void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor newDescriptor,
            LocalRepoDescriptor repoDescriptor) {
        // The repository descriptor is only logged; the save is the same as without it.
        log.debug("Saving the central configuration for repository {}", repoDescriptor.getKey());
        saveEditedDescriptorAndReload(newDescriptor);
    }

    @Override
    public ArtifactorySystemConfig getSystemConfiguration() {
        // Builds a new wrapper around the home's system settings on every call.
        return new ArtifactorySystemConfigImpl(ArtifactoryHome.get().getSysConfig());
    }

    @Override
    public BaseUrlModel getPlatformBaseUrl() {
        CentralConfigDescriptorImpl current = descriptor;
        // Null before init and for a blank URL base, for example "  ".
        return current == null || StringUtils.isBlank(current.getUrlBase()) ? null
                : new BaseUrlModel(current.getUrlBase());
    }

    @Override
    public boolean isContextCreated() {
        return contextCreated;
    }

    /**
     * Decides from the diff field names whether a bean listening on a part must reload.
     */
    static boolean listensOn(CentralConfigKey key, List<DataDiff<?>> diff) {
        return switch (key) {
            case all -> true;
            case none -> false;
            // The name must equal the key or start with the key and the delimiter. For example,
            // with key proxies, "proxies»p1»port" matches but "proxiesExtra" does not.
            default -> diff.stream().map(DataDiff::getFieldName)
                    .anyMatch(name -> name.equals(key.getKey()) || name.startsWith(key.getKey() + "»"));
        };
    }

    private static SystemConfigChangeEvent descriptorEvent(CentralConfigDescriptor old, CentralConfigDescriptor now) {
        return new SystemConfigChangeEvent(SystemConfigChangeEventType.ARTIFACTORY_CONFIG_DESCRIPTOR, old, now);
    }

    private void store(CentralConfigDescriptor descriptor) {
        // Handed to the upgrade as its callback and also used after the upgrade.
        configsService.addOrUpdateConfig(CONFIG_NAME, new CentralConfigWriter().write((CentralConfigDescriptorImpl) descriptor),
                System.currentTimeMillis());
    }

    private static CentralConfigDescriptorImpl read(String xml) {
        CentralConfigReader reader = new CentralConfigReader();
        var result = reader.readAndConvert(xml, false, false, false);
        // Warnings from reading and converting are only logged; the descriptor is still returned.
        result.getRight().forEach(warning -> log.warn("{}", warning));
        return (CentralConfigDescriptorImpl) result.getLeft();
    }

    private static CentralConfigDescriptorImpl copy(CentralConfigDescriptorImpl descriptor) {
        // Writing and reading back gives a separate object graph from the original.
        return descriptor == null ? null : read(new CentralConfigWriter().write(descriptor));
    }

    private static <T> List<T> beans(Class<T> type) {
        List<T> beans = new ArrayList<>(ContextHelper.get().beansForType(type).values());
        // Order annotations decide the order in which validations, interceptors and handlers run.
        AnnotationAwareOrderComparator.sort(beans);
        return beans;
    }

    private static void writeDefaultIfMissing(File file) {
        // Skipping an existing file keeps it intact; a bootstrap file that is already there is
        // never overwritten.
        if (file.exists()) {
            return;
        }
        try (InputStream in = CentralConfigServiceImpl.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            Files.copy(in, file.toPath());
            log.info("Created default {}", file);
        } catch (IOException e) {
            // Wrapped unchecked, so a failed write stops init.
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }
}
