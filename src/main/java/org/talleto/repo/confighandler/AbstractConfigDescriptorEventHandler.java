/*
 * Base class for handlers that turn central config descriptor diffs into repository reload marks.
 * handleDiff maps each diff key that matches the subclass pattern to a change type.
 * handleCentralConfigDescriptorChangeEvent later looks up this handler's entry in the context's
 * descriptorChanges and calls the subclass hook once for each key. That entry must be filled with
 * handleDiff's result before the event is handled. addToReposToReload accumulates reload triggers
 * for each repository key across all calls on the same context.
 */
package org.talleto.repo.confighandler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.Diff;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigDescriptorEventHandler {
    private static final Logger log = LoggerFactory.getLogger(AbstractConfigDescriptorEventHandler.class);

    /**
     * Shared by subclasses that listen only to ARTIFACTORY_CONFIG_DESCRIPTOR events.
     */
    protected static final Set<SystemConfigChangeEvent.SystemConfigChangeEventType> configChangeEventTypeSubscription =
            Set.of(SystemConfigChangeEvent.SystemConfigChangeEventType.ARTIFACTORY_CONFIG_DESCRIPTOR);

    /**
     * Expected in the pattern's "excess" group to flag a deleted reference; NEW_DIFF_MARKER flags
     * a created one.
     */
    private static final String DELETED_DIFF_MARKER = "$$deleted";
    private static final String NEW_DIFF_MARKER = "$$new";

    /**
     * A handler with no entry in descriptorChanges does nothing.
     */
    public void handleCentralConfigDescriptorChangeEvent(ConfigChangeEventContext configEventContext) {
        // Get the configuration change map, filter by the current event handler, to obtain map of keys referenced by the create/update/delete operation
        Optional.ofNullable(configEventContext.getDescriptorChanges().get(this))
                .ifPresent(changes ->
                        changes.forEach((configChangeType, configKeys) -> configKeys.forEach(key -> conditionallyMarkRepositoriesForUpdateOrReload(key, configChangeType, configEventContext)))
                );
    }

    /**
     * The subclass pattern must declare the named groups "configKey" and "excess", or
     * Matcher.group throws IllegalArgumentException. For example, a key matching with configKey
     * "x" and excess "$$new" yields {CREATED: [x]}. Keys that do not match are ignored.
     */
    public Map<ConfigChangeType, List<String>> handleDiff(Map<String, Set<Diff<?>>> descriptorDiff) {
        Map<ConfigChangeType, List<String>> changesToHandle = new EnumMap<>(ConfigChangeType.class);
        descriptorDiff.keySet().forEach(diff -> {
            Matcher matcher = getConfigPattern().matcher(diff);
            if (matcher.matches()) {
                String configKey = matcher.group("configKey");
                ConfigChangeType changeType = calculateChangeType(configKey, matcher);
                List<String> configKeys = changesToHandle.get(changeType);
                if (configKeys == null) {
                    configKeys = new ArrayList<>();
                }
                configKeys.add(configKey);
                changesToHandle.put(changeType, configKeys);
            }
        });
        return changesToHandle;
    }

    /**
     * A null or unrecognised "excess" group falls through to UPDATED.
     */
    private ConfigChangeType calculateChangeType(String configKey, Matcher matcher) {
        if (NEW_DIFF_MARKER.equals(matcher.group("excess"))) {
            log.debug("Detected 'reference created' event with config key {}", configKey);
            return ConfigChangeType.CREATED;
        } else if (DELETED_DIFF_MARKER.equals(matcher.group("excess"))) {
            log.debug("Detected 'reference deleted' event with config key {}", configKey);
            return ConfigChangeType.DELETED;
        } else {
            // It doesn't match any of the above subcategories, hence this is a referenced config changed event
            log.debug("Detected 'reference updated' event with config key {}", configKey);
            return ConfigChangeType.UPDATED;
        }
    }

    abstract void conditionallyMarkRepositoriesForUpdateOrReload(String repoKey, ConfigChangeType configChangeType, ConfigChangeEventContext configEventContext);

    abstract Pattern getConfigPattern();

    /**
     * Reuses the existing trigger set when the repository is already marked, so triggers from
     * several handlers accumulate. The Set also ignores a repeated trigger.
     */
    public void addToReposToReload(ConfigChangeEventContext configEventContext, String repoKey, ReferencedConfigChange.ConfigTrigger configTrigger) {
        Set<ReferencedConfigChange.ConfigTrigger> configTriggers = new HashSet<>();
        final Set<ReferencedConfigChange.ConfigTrigger> existingConfigTriggers = configEventContext.getReposToReload().get(repoKey);

        if (existingConfigTriggers != null) {
            configTriggers = existingConfigTriggers;
        }
        configTriggers.add(configTrigger);
        configEventContext.getReposToReload().put(repoKey, configTriggers);
    }
}
