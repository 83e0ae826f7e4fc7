package org.talleto.addon.cleanup;

import org.talleto.addon.cleanup.statistics.CleanupPackageStats;
import org.talleto.common.addon.Addon;

/**
 * Package cleanup policies.
 */
public interface CleanupPolicyAddon extends Addon {

    /**
     * @return the statistics of the package cleanup runs of the last day
     */
    CleanupPackageStats getCleanupPackageStats();
}
