/*
 * Rejects a feature on partner-licensed installs by fetching the addons manager bean from the
 * application context and throwing UnsupportedOperationException when that manager reports a
 * partner license.
 */
package org.talleto.addon;

import org.talleto.api.context.ContextHelper;

public class PartnerLicenseVerifier {

    public static void assertPartnerLicense() {
        boolean isPartnerLicense = ContextHelper.get().beanForType(AddonsManager.class).isPartnerLicense();
        if (isPartnerLicense) {
            throw new UnsupportedOperationException("Artifactory is running with a partner license, this feature isn't " +
                    "supported");
        }
    }
}
