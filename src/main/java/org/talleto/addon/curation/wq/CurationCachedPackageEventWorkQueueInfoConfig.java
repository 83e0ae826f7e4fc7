/*
 * Registers the WorkQueueInfo bean for the curation cached-package events queue, named by the same
 * constant the service's async annotation refers to.
 */
package org.talleto.addon.curation.wq;

import jakarta.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CurationCachedPackageEventWorkQueueInfoConfig {
    public static final String CURATION_EVENTS_WQ_NAME = "Curation Cached Package Events";

    @Bean
    public WorkQueueInfo curationEventsWorkQueueInfo(@Nonnull AddonsManager addonsManager) {
        // The worker count is read from configuration once, when the bean is created. The
        // conflicts-guard lambda looks up the HA add-on each time it is called and uses only the
        // repo argument.
        return new WorkQueueInfo(ConstantValues.curationEventsWorkers.getInt(),
                CURATION_EVENTS_WQ_NAME,
                (repo, repoPath) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(repo));
    }
}
