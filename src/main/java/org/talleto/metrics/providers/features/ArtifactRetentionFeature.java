/*
 * Builds a call-home feature group of artifact retention statistics from the retention addon, or
 * returns null when retention is off, the license does not support the stats, or no stats come
 * back. getFeature checks the addon state and records whether the instance is cold. For a non-cold
 * instance it fetches RetentionStats and hands each details part to populateFeatureAttributes.
 * That helper fills eleven attributes from format templates whose %s becomes "Artifacts" or
 * "Packages", so both kinds get the same key set. Package attributes are added only when the
 * retentionEnabledForPackages constant is true.
 */
package org.talleto.metrics.providers.features;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.addon.retention.RetentionStats;
import org.talleto.addon.retention.RetentionStatsDetails;
import org.talleto.api.callhome.FeatureGroup;
import org.talleto.common.ConstantValues;
import org.talleto.util.UnsupportedByLicenseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Feature class for retrieving artifact retention stats.
 */
@Component
public class ArtifactRetentionFeature implements CallHomeFeature {

    private static final String MAIN_FEATURE_NAME = "Artifactory On Ice";

    private static final String IS_COLD_INSTANCE = "Is_Cold_Instance";

    /**
     * Every template below takes one %s: with the Artifacts value this becomes
     * Total_Artifacts_Policies, and with Packages it becomes Total_Packages_Policies.
     */
    private static final String TOTAL_POLICIES_NO = "Total_%s_Policies";

    private static final String LAST_DAY_ARCHIVE_POLICIES_RUNS = "Last_Day_Archive_%s_Policies_Runs";

    private static final String LAST_DAY_ARCHIVED = "Last_Day_Archived_%s";

    private static final String LAST_DAY_ARCHIVED_SIZE = "Last_Day_Archived_%s_Size";

    private static final String LAST_DAY_ARCHIVED_FAILED = "Last_Day_Archived_%s_Failed";

    private static final String LAST_DAY_ARCHIVED_FAILED_SIZE = "Last_Day_Archived_%s_Failed_Size";

    private static final String LAST_DAY_RESTORE_POLICIES_RUNS = "Last_Day_Restore_%s_Policies_Runs";

    private static final String LAST_DAY_RESTORED = "Last_Day_Restored_%s";

    private static final String LAST_DAY_RESTORED_SIZE = "Last_Day_Restored_%s_Size";

    private static final String LAST_DAY_RESTORED_FAILED = "Last_Day_Restored_%s_Failed";

    private static final String LAST_DAY_RESTORED_FAILED_SIZE = "Last_Day_Restored_%s_Failed_Size";

    private static final String ARTIFACTS_TEMPLATE_VALUE = "Artifacts";

    private static final String PACKAGES_TEMPLATE_VALUE = "Packages";

    private final AddonsManager addonsManager;

    @Autowired
    public ArtifactRetentionFeature(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public FeatureGroup getFeature() {
        ArtifactRetentionAddon artifactRetentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        // With retention disabled no group is reported at all, not even the cold-instance flag.
        if (!artifactRetentionAddon.isRetentionEnabled()) {
            return null;
        }
        // Read before the group is built so the flag is reported even when the stats are skipped.
        boolean coldInstance = artifactRetentionAddon.isColdInstanceV1orV2();

        FeatureGroup feature = new FeatureGroup(MAIN_FEATURE_NAME);
        feature.addFeatureAttribute(IS_COLD_INSTANCE, coldInstance);

        // A cold instance reports only Is_Cold_Instance and never asks the addon for stats.
        if (coldInstance) {
            return feature;
        }
        RetentionStats retentionStats;
        try {
            // If the license does not support the stats, the whole feature is absent and the group
            // already holding the cold flag is discarded.
            retentionStats = artifactRetentionAddon.getArtifactRetentionStats();
        } catch (UnsupportedByLicenseException ignored) {
            // Not available under the current license
            return null;
        }
        // A null stats object also drops the group instead of reporting it with only the cold
        // flag.
        if (retentionStats == null) {
            return null;
        }
        // Artifact attributes are added whenever stats exist; package attributes go into the same
        // flat group and differ only by the template word.
        populateFeatureAttributes(feature, retentionStats.artifactRetentionStats(), ARTIFACTS_TEMPLATE_VALUE);
        if (ConstantValues.retentionEnabledForPackages.getBoolean()) {
            populateFeatureAttributes(feature, retentionStats.packageRetentionStats(), PACKAGES_TEMPLATE_VALUE);
        }
        return feature;
    }

    /**
     * Requires non-null details, since every getter is called on it directly; all eleven
     * attributes are written flat into the given group.
     */
    private void populateFeatureAttributes(FeatureGroup feature, RetentionStatsDetails details, String templateValue) {
        feature.addFeatureAttribute(String.format(TOTAL_POLICIES_NO, templateValue), details.getPoliciesCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_ARCHIVE_POLICIES_RUNS, templateValue), details.getArchiveRunCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_ARCHIVED, templateValue), details.getArchiveSuccessCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_ARCHIVED_SIZE, templateValue), details.getArchiveSuccessSize());
        feature.addFeatureAttribute(String.format(LAST_DAY_ARCHIVED_FAILED, templateValue), details.getArchiveFailureCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_ARCHIVED_FAILED_SIZE, templateValue), details.getArchiveFailureSize());
        feature.addFeatureAttribute(String.format(LAST_DAY_RESTORE_POLICIES_RUNS, templateValue), details.getRestoreRunCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_RESTORED, templateValue), details.getRestoreSuccessCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_RESTORED_SIZE, templateValue), details.getRestoreSuccessSize());
        feature.addFeatureAttribute(String.format(LAST_DAY_RESTORED_FAILED, templateValue), details.getRestoreFailureCount());
        feature.addFeatureAttribute(String.format(LAST_DAY_RESTORED_FAILED_SIZE, templateValue), details.getRestoreFailureSize());
    }
}
