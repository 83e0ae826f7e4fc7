/*
 * Shapes the release-bundle system repository through ReleaseBundleRepoConfig's own factory.
 */
package org.talleto.repo.system.suppliers;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.ReleaseBundleRepoConfig;

public class ReleaseBundleRepo extends SystemRepoBase{

    /**
     * The descriptor is unused, and no default layout is added, unlike in the base class.
     */
    @Override
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor descriptor, String repoKey) {
        return ReleaseBundleRepoConfig.create(repoKey);
    }
}
