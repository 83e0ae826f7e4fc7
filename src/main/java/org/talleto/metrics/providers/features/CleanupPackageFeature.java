/*
 * Reports package cleanup policy statistics as a call-home feature group. getFeature checks the
 * policyCleanupPackageEnabled constant and the CLEANUP_POLICY entitlement, then fetches stats from
 * the cleanup addon. It passes them to createFeatureGroup, which copies seven counters and sizes
 * into flat attributes. A failed check or any exception from the stats call yields null instead of
 * a group.
 */
package org.talleto.metrics.providers.features;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cleanup.CleanupPolicyAddon;
import org.talleto.addon.cleanup.statistics.CleanupPackageStats;
import org.talleto.api.callhome.FeatureGroup;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.entitlement.EntitlementType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CleanupPackageFeature implements CallHomeFeature {
    /**
     * Package-private so code in the same package can refer to the exact attribute names.
     */
    static final String MAIN_FEATURE_NAME = "Package Cleanup";
    static final String TOTAL_CLEANUP_PACKAGES_POLICIES = "Total_Cleanup_Packages_Policies";
    static final String LAST_DAY_RUNS = "Last_Day_Cleanup_Packages_Policies_Runs";
    static final String LAST_DAY_CLEANED_PACKAGES = "Last_Day_Cleaned_Packages";
    static final String LAST_DAY_CLEANED_ARTIFACTS = "Last_Day_Cleaned_Artifacts";
    static final String LAST_DAY_PACKAGES_FAILED = "Last_Day_Cleaned_Packages_Failed";
    static final String LAST_DAY_CLEANED_PACKAGES_VIRTUAL_SIZE = "Last_Day_Cleaned_Packages_Virtual_Size";
    static final String LAST_DAY_CLEANED_PACKAGES_PHYSICAL_SIZE = "Last_Day_Cleaned_Packages_Physical_Size";

    @Override
    public FeatureGroup getFeature() {
        // The manager comes from the application context on each call instead of being injected
        // through the constructor.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        // If the feature toggle is disabled or entitlement not present, abort
        if (!ConstantValues.policyCleanupPackageEnabled.getBoolean()
                || !addonsManager.isEntitled(EntitlementType.CLEANUP_POLICY)) {
            return null;
        }
        CleanupPolicyAddon addon = addonsManager.addonByType(CleanupPolicyAddon.class);
        CleanupPackageStats stats;
        try {
            stats = addon.getCleanupPackageStats();
        } catch (Exception e) {
            // Any exception is logged with its stack trace, and the feature is then reported as
            // absent.
            log.error("Failed to fetch package cleanup run statistics.", e);
            return null;
        }
        return createFeatureGroup(stats);
    }

    /**
     * Expects non-null stats; the attributes are added in a different order from the constant
     * declarations.
     */
    private FeatureGroup createFeatureGroup(CleanupPackageStats stats) {
        FeatureGroup feature = new FeatureGroup(MAIN_FEATURE_NAME);
        feature.addFeatureAttribute(TOTAL_CLEANUP_PACKAGES_POLICIES, stats.getPoliciesTotal());
        feature.addFeatureAttribute(LAST_DAY_RUNS, stats.getRunsTotal());
        feature.addFeatureAttribute(LAST_DAY_CLEANED_PACKAGES, stats.getPackagesCleaned());
        feature.addFeatureAttribute(LAST_DAY_CLEANED_PACKAGES_VIRTUAL_SIZE, stats.getCleanedPackagesVirtualSize());
        feature.addFeatureAttribute(LAST_DAY_CLEANED_PACKAGES_PHYSICAL_SIZE, stats.getCleanedPackagesPhysicalSize());
        feature.addFeatureAttribute(LAST_DAY_PACKAGES_FAILED, stats.getPackagesFailed());
        feature.addFeatureAttribute(LAST_DAY_CLEANED_ARTIFACTS, stats.getArtifactsCleaned());
        return feature;
    }
}
