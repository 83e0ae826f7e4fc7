/*
 * Adoption tracking is on only if the system property artifactory.platform.adoption.disabled does
 * not parse as true (unset counts as false) and versionQueryEnabled is true.
 */
package org.talleto.metrics.framework.adoption;

import lombok.experimental.UtilityClass;

import org.talleto.common.ConstantValues;

/**
 * Utility class
 *
 */
@UtilityClass
public class FeatureAdoptionUtils {

    private static final String FEATURE_ADOPTION_DISABLED_PROP = "artifactory.platform.adoption.disabled";

    public static boolean isFeatureAdoptionEnabled() {
        return !Boolean.parseBoolean(System.getProperty(FEATURE_ADOPTION_DISABLED_PROP, "false"))
                && ConstantValues.versionQueryEnabled.getBoolean();
    }
}
