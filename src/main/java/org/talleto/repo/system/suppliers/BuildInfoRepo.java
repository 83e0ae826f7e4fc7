/*
 * Shapes the build-info system repository as a BuildInfo-typed local repository with the default
 * layout.
 */
package org.talleto.repo.system.suppliers;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;

public class BuildInfoRepo extends SystemRepoBase {

    /**
     * Same steps as the base class, but with RepoType.BuildInfo instead of Generic.
     */
    @Override
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor descriptor, String repoKey) {
        LocalRepoConfig buildInfoRepoConfig = LocalRepoConfig.create(repoKey, RepoType.BuildInfo);
        addDefaultRepoLayout(descriptor, buildInfoRepoConfig);
        return buildInfoRepoConfig;
    }

    /**
     * Fixed-key shortcut that goes straight to buildRepoConfig and bypasses
     * createSystemRepoConfig.
     */
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor descriptor) {
        return buildRepoConfig(descriptor, "artifactory-build-info");
    }

}
