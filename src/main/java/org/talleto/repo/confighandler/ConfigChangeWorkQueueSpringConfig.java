/*
 * Defines the work queue used for system config change items. The worker count is read from a
 * configured constant. Conflicts between items are guarded by a provider that asks the HA addon
 * for a guard keyed by each item's unique key.
 */
package org.talleto.repo.confighandler;

import jakarta.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.workqueue.WorkQueueConflictsGuardProvider;
import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigChangeWorkQueueSpringConfig {

    public static final String CONFIG_CHANGE_WQ_NAME = "System Config Change Work Queue";

    private final WorkQueueConflictsGuardProvider defaultConflictsGuardProvider;

    public ConfigChangeWorkQueueSpringConfig(@Nonnull AddonsManager addonsManager) {
        // The addon is looked up inside the lambda, once for every guard request, and the context
        // argument is ignored.
        defaultConflictsGuardProvider = (uniqueKey, context) -> {
            HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
            return haAddon.getConflictsGuard(uniqueKey);
        };
    }

    @Bean
    public WorkQueueInfo systemConfigChangeWorkQueue() {
        return new WorkQueueInfo(ConstantValues.systemConfigChangeWorkers.getInt(),
                                 CONFIG_CHANGE_WQ_NAME,
                                 defaultConflictsGuardProvider);
    }
}
