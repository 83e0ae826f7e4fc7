package org.talleto.addon.release.bundle;

import org.talleto.addon.release.bundle.exception.ReleaseBundleArtifactValidationException;
import org.talleto.common.addon.Addon;

/**
 * Release bundles distributed to this instance.
 */
public interface ReleaseBundleAddon extends Addon {

    /**
     * @param bundleName    name of the release bundle
     * @param bundleVersion version of the release bundle
     * @param artifactPath  target path of the artifact ("repo/path")
     * @return true if the artifact is part of the target release bundle
     * @throws ReleaseBundleArtifactValidationException when the bundle content cannot be checked
     */
    boolean isArtifactPartOfTargetBundle(String bundleName, String bundleVersion, String artifactPath)
            throws ReleaseBundleArtifactValidationException;
}
