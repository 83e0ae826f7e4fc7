/*
 * Serves as the default cleanup addon. Every request for statistics throws the licence exception
 * instead of returning zero totals, so callers never get a statistics object from it.
 */
package org.talleto.addon.cleanup;

import org.talleto.addon.cleanup.statistics.CleanupPackageStats;
import org.talleto.util.UnsupportedByLicenseException;
import org.springframework.stereotype.Component;

/**
 * Package cleanup policies are a licensed module that is not installed.
 */
@Component
public class CleanupPolicyAddonImpl implements CleanupPolicyAddon {

    @Override
    public CleanupPackageStats getCleanupPackageStats() {
        throw new UnsupportedByLicenseException("Package cleanup policies require the CLEANUP_POLICY entitlement, " +
                "which the installed licence does not grant");
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
