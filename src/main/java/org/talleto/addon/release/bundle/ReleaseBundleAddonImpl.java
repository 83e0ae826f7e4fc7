package org.talleto.addon.release.bundle;

import org.springframework.stereotype.Component;

/**
 * Release bundles come from the distribution server, which this installation is not connected to: no bundle
 * is distributed here, so no artifact is part of one.
 */
@Component
public class ReleaseBundleAddonImpl implements ReleaseBundleAddon {

    @Override
    public boolean isArtifactPartOfTargetBundle(String bundleName, String bundleVersion, String artifactPath) {
        return false;
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
