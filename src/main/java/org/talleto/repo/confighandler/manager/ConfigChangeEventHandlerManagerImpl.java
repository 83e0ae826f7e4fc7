/*
 * Routes system config change events to the handlers subscribed to their type, then lets an
 * update-or-reload strategy act on the same context. The constructor indexes handlers by event
 * type. For most event types, handle passes the event to those handlers directly. For central
 * config descriptor events, the old and new descriptors are diffed, each descriptor handler
 * reports the keys it cares about, and only the handlers that report changes are called.
 * Descriptor handling can be split: deletions are handled at once, and the remaining changes come
 * back in a ConfigDescriptorChangeWorkItem for a later handle call. A strategy must be in place
 * before any event is handled.
 */
package org.talleto.repo.confighandler.manager;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;
import org.talleto.config.ArtifactoryConfigDiffUtil;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.repo.confighandler.AbstractConfigDescriptorEventHandler;
import org.talleto.repo.confighandler.ConfigChangeEventContext;
import org.talleto.repo.confighandler.ConfigChangeEventHandler;
import org.talleto.repo.confighandler.ConfigChangeType;
import org.talleto.repo.confighandler.ConfigChangeWorkItem;
import org.talleto.spring.Reloadable;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.talleto.system.config.change.event.SystemConfigChangeEvent.SystemConfigChangeEventType;
import org.jfrog.common.config.diff.DiffUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.system.config.change.event.SystemConfigChangeEvent.SystemConfigChangeEventType.ARTIFACTORY_CONFIG_DESCRIPTOR;

@Component
@Reloadable(beanClass = ConfigChangeEventHandlerManager.class)
public class ConfigChangeEventHandlerManagerImpl implements ConfigChangeEventHandlerManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigChangeEventHandlerManagerImpl.class);

    /**
     * Every event type gets a growable HashSet holding all handlers that subscribed to it.
     */
    private final EnumMap<SystemConfigChangeEventType, Set<ConfigChangeEventHandler>> configChangeEventHandlerMap =
            new EnumMap<>(SystemConfigChangeEventType.class);

    /**
     * Set by the mode-taking constructor or by init; the injected constructor leaves it unset, so
     * init must run before any event reaches handleConfigChangeEvent, which calls it
     * unconditionally.
     */
    private UpdateOrReloadStrategy updateOrReloadStrategy;
    private final UpdateOrReloadStrategyFactory updateOrReloadStrategyFactory;

    @Autowired
    public ConfigChangeEventHandlerManagerImpl(Collection<ConfigChangeEventHandler> configChangeEventHandlers,
                                               UpdateOrReloadStrategyFactory updateOrReloadStrategyFactory) {
        this.updateOrReloadStrategyFactory = updateOrReloadStrategyFactory;
        buildConfigChangeEventHandlerMap(configChangeEventHandlers);
    }

    /**
     * Creates its own factory instead of using an injected one and builds the strategy right away
     * from the given mode, so no init call is needed; a later init would replace that strategy
     * with a STANDARD one.
     */
    public ConfigChangeEventHandlerManagerImpl(Collection<ConfigChangeEventHandler> configChangeEventHandlers,
                                               UpdateOrReloadStrategyFactory.UpdateOrReloadStrategyMode updateOrReloadStrategyMode) {
        this.updateOrReloadStrategyFactory = new UpdateOrReloadStrategyFactory();
        this.updateOrReloadStrategy = updateOrReloadStrategyFactory.create(updateOrReloadStrategyMode);
        buildConfigChangeEventHandlerMap(configChangeEventHandlers);
    }

    /**
     * Always asks for the STANDARD mode and replaces any strategy already set, then initialises it
     * so it can gather its listeners.
     */
    @Override
    public void init() {
        updateOrReloadStrategy = updateOrReloadStrategyFactory.create(UpdateOrReloadStrategyFactory.UpdateOrReloadStrategyMode.STANDARD);
        updateOrReloadStrategy.init();
    }

    /**
     * Adds each handler to the set of every event type it subscribes to; the sets are HashSets, so
     * a handler listed twice for one type is kept once. Only types with at least one subscriber
     * become keys, and handle relies on that when it rejects unknown types.
     */
    private void buildConfigChangeEventHandlerMap(Collection<ConfigChangeEventHandler> configChangeEventHandlers) {
        configChangeEventHandlers.forEach(handler -> {
            handler.getConfigChangeEventTypeSubscription().forEach(changeEventType -> {
                Set<ConfigChangeEventHandler> handlerSet = configChangeEventHandlerMap.get(changeEventType);
                if (handlerSet == null) {
                    // For a first subscriber of an ordinary type, a set seeded with that handler
                    // is stored and the lambda returns early. For the descriptor type, an empty
                    // set falls through to the shared add-and-put below, so both paths end with
                    // the same one-element set.
                    if (changeEventType != ARTIFACTORY_CONFIG_DESCRIPTOR) {
                        configChangeEventHandlerMap.put(changeEventType, new HashSet<>(Collections.singleton(handler)));
                        return;
                    }
                    handlerSet = new HashSet<>();
                }
                handlerSet.add(handler);
                configChangeEventHandlerMap.put(changeEventType, handlerSet);
            });
        });
    }

    /**
     * Ignores a null item and logs and drops an event type that no handler subscribed to.
     * Descriptor events run with the delete-only flag off, so every create, update and delete
     * change is handled in this single pass.
     */
    @Override
    public void handle(ConfigChangeWorkItem configChangeWorkItem) {
        if (configChangeWorkItem == null) {
            return;
        }

        SystemConfigChangeEvent configChangeEvent = configChangeWorkItem.getConfigChangeEvent();
        if (!configChangeEventHandlerMap.containsKey(configChangeEvent.getSystemConfigChangeEventType())) {
            log.error("Failed to handle config change event of type '{}'. handler not found",
                    configChangeEvent.getSystemConfigChangeEventType().getType());
            return;
        }

        ConfigChangeEventContext configEventContext = new ConfigChangeEventContext(configChangeEvent);

        if (configEventContext.getEvent().getSystemConfigChangeEventType() == ARTIFACTORY_CONFIG_DESCRIPTOR) {
            handleConfigDescriptorChangeEvent(configEventContext, false);
        } else {
            handleConfigChangeEvent(configEventContext);
        }
    }

    /**
     * The caller must pass a non-null work item. Returns null for non-descriptor events. For
     * descriptor events, deletions are handled now, and the create and update changes still to
     * apply are returned; when nothing is left, the returned map is empty, and
     * handle(ConfigDescriptorChangeWorkItem) then does nothing.
     */
    @Override
    public ConfigDescriptorChangeWorkItem handleOnlyConfigDescriptorDeleteChange(ConfigChangeWorkItem configChangeWorkItem) {
        ConfigChangeEventContext configEventContext = new ConfigChangeEventContext(
                configChangeWorkItem.getConfigChangeEvent());

        if (configEventContext.getEvent().getSystemConfigChangeEventType() == ARTIFACTORY_CONFIG_DESCRIPTOR) {
            Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> unhandledDescriptorChanges =  handleConfigDescriptorChangeEvent(configEventContext, true);
            return new ConfigDescriptorChangeWorkItem(configChangeWorkItem.getConfigChangeEvent(), unhandledDescriptorChanges);
        }

        return null;
    }

    /**
     * Applies changes computed earlier, without diffing again: the stored per-handler changes are
     * put straight into a fresh context, and a null or empty change map is skipped before any
     * handler or strategy runs.
     */
    @Override
    public void handle(ConfigDescriptorChangeWorkItem configDescriptorChangeWorkItem) {
        if (configDescriptorChangeWorkItem == null
                || configDescriptorChangeWorkItem.getDescriptorChanges() == null
                || configDescriptorChangeWorkItem.getDescriptorChanges().isEmpty()) {
            return;
        }

        ConfigChangeEventContext configChangeEventContext = new ConfigChangeEventContext(configDescriptorChangeWorkItem.getConfigChangeEvent());
        configChangeEventContext.setDescriptorChanges(configDescriptorChangeWorkItem.getDescriptorChanges());
        handleConfigChangeEvent(configChangeEventContext);
    }

    /**
     * Builds a descriptor event from the two descriptors and handles only create and update
     * changes, with deletions stripped out. If oldDescriptor is null, the diff is empty and the
     * method returns without calling anything.
     */
    @Override
    public void handleCreateOrUpdateChanges(MutableCentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        SystemConfigChangeEvent systemConfigEvent = new SystemConfigChangeEvent(ARTIFACTORY_CONFIG_DESCRIPTOR, oldDescriptor, newDescriptor);
        ConfigChangeWorkItem systemConfigChangeWorkItem = new ConfigChangeWorkItem(systemConfigEvent);
        ConfigDescriptorChangeWorkItem configDescriptorChangeWorkItem = collectCreateOrUpdateChanges(systemConfigChangeWorkItem);
        if(configDescriptorChangeWorkItem == null
                || configDescriptorChangeWorkItem.getDescriptorChanges() == null
                || configDescriptorChangeWorkItem.getDescriptorChanges().isEmpty()) {
            return;
        }

        ConfigChangeEventContext configChangeEventContext = new ConfigChangeEventContext(configDescriptorChangeWorkItem.getConfigChangeEvent());
        configChangeEventContext.setDescriptorChanges(configDescriptorChangeWorkItem.getDescriptorChanges());
        handleConfigChangeEvent(configChangeEventContext);
    }

    /**
     * Removes the DELETED entry from each handler's change map in place, so the maps returned by
     * handleDiff are changed. A handler whose only change was a deletion stays as a key with an
     * empty map, and it is still called later because handlers are taken from the key set.
     */
    private ConfigDescriptorChangeWorkItem collectCreateOrUpdateChanges(ConfigChangeWorkItem configChangeWorkItem) {
        ConfigChangeEventContext configEventContext = new ConfigChangeEventContext(
                configChangeWorkItem.getConfigChangeEvent());

        if (configEventContext.getEvent().getSystemConfigChangeEventType() == ARTIFACTORY_CONFIG_DESCRIPTOR) {
            Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> descriptorChanges =  findDescriptorChanges(configEventContext);
            descriptorChanges.forEach((handler, changes) -> changes.remove(ConfigChangeType.DELETED));
            return new ConfigDescriptorChangeWorkItem(configChangeWorkItem.getConfigChangeEvent(), descriptorChanges);
        }

        return null;
    }

    /**
     * Returns the changes left unhandled, which only happens in delete-only mode. Example: handler
     * A reports {DELETED:[x], UPDATED:[y]} and handler B reports {DELETED:[z]}. The context then
     * gets {A:{DELETED:[x]}, B:{DELETED:[z]}}, and the method returns {A:{UPDATED:[y]}}.
     */
    private Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> handleConfigDescriptorChangeEvent(
            ConfigChangeEventContext configChangeEventContext, boolean shouldHandleOnlyDeleteChanges) {

        Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> descriptorChanges =  findDescriptorChanges(configChangeEventContext);
        // With no changes, neither the handlers nor the strategy run.
        if (descriptorChanges.isEmpty()) {
            return Map.of();
        }

        // Gives the context the full change set; in delete-only mode this is replaced below by the
        // deletions alone.
        configChangeEventContext.setDescriptorChanges(descriptorChanges);

        if (shouldHandleOnlyDeleteChanges) {
            Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> deleteConfigChanges = new HashMap<>();

            descriptorChanges.forEach((handler, changes) -> {
                Optional.ofNullable(changes.remove(ConfigChangeType.DELETED)).ifPresent(configKeyList ->
                        deleteConfigChanges.put(handler, Map.of(ConfigChangeType.DELETED, configKeyList)));
            });

            // Drops handlers that had only deletions, so an all-deletion change leaves an empty
            // result, which the later handle call ignores.
            descriptorChanges = descriptorChanges.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            configChangeEventContext.setDescriptorChanges(deleteConfigChanges);
        }

        // If no handler had a deletion, deleteConfigChanges is empty, so no handler is called
        // here, but the strategy still runs.
        handleConfigChangeEvent(configChangeEventContext);
        return shouldHandleOnlyDeleteChanges ? descriptorChanges : Map.of();
    }


    /**
     * For descriptor events, the handlers are the keys of the context's change map, so only
     * handlers that reported changes run. Other events use the subscription index. The strategy
     * runs after every handler, on the same context, and reads the repos to update and reload from
     * it.
     */
    private void handleConfigChangeEvent(ConfigChangeEventContext configChangeEventContext) {
        SystemConfigChangeEventType eventType = configChangeEventContext.getEvent().getSystemConfigChangeEventType();

        Set<ConfigChangeEventHandler> handlers;

        if (eventType == ARTIFACTORY_CONFIG_DESCRIPTOR) {
            handlers = configChangeEventContext.getDescriptorChanges().keySet().stream()
                    .map(ConfigChangeEventHandler.class::cast).collect(Collectors.toSet());
        } else {
            handlers = configChangeEventHandlerMap.get(eventType);
        }

        for (ConfigChangeEventHandler configChangeEventHandler : handlers) {
            configChangeEventHandler.handle(configChangeEventContext);
        }

        updateOrReloadStrategy.updateOrReload(configChangeEventContext);
    }

    /**
     * Gives the whole diff to every handler subscribed to the descriptor type, each cast to
     * AbstractConfigDescriptorEventHandler, and keeps only the non-empty results. The subscription
     * lookup is not null-checked, so at least one descriptor handler must be registered; handle
     * confirms this before reaching here.
     */
    private Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> findDescriptorChanges(ConfigChangeEventContext configEventContext) {
        Map<String, Set<Diff<?>>> descriptorDiff = findDescriptorDiff(configEventContext);
        Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> descriptorChanges = new HashMap<>();


        configChangeEventHandlerMap.get(ARTIFACTORY_CONFIG_DESCRIPTOR).stream()
                .map(AbstractConfigDescriptorEventHandler.class::cast)
                .forEach(handler -> {
                    Map<ConfigChangeType, List<String>> changes = handler.handleDiff(descriptorDiff);
                    if (!changes.isEmpty()) {
                        descriptorChanges.put(handler, changes);
                    }
                });

        return descriptorChanges;
    }

    /**
     * Requires a new descriptor and throws NullPointerException with a message if it is absent. A
     * null old descriptor, or no differences, gives an empty map. Otherwise the differences are
     * grouped under hierarchical path strings derived from each Diff's field name.
     */
    private Map<String, Set<Diff<?>>> findDescriptorDiff(ConfigChangeEventContext configEventContext) {
        SystemConfigChangeEvent event = configEventContext.getEvent();
        CentralConfigDescriptor newConfig = (CentralConfigDescriptor) Objects.requireNonNull(event.getNewConfig(),
                "New central config descriptor in change event cannot be null");
        CentralConfigDescriptor oldConfig = (CentralConfigDescriptor) event.getOldConfig();
        if (oldConfig == null) {
            return Map.of();
        }

        DiffResult<?> diffs = ArtifactoryConfigDiffUtil.findDiff(oldConfig, newConfig);

        if (diffs.getDiffs().isEmpty()) {
            return Map.of();
        }

        return DiffUtils.hierarchicalPaths(diffs.getDiffs(), Diff::getFieldName);
    }
}
