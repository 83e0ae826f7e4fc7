/*
 * Shapes a support system repository as a Support-typed local repository, with the default layout
 * when one is available.
 */
package org.talleto.repo.system.suppliers;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;

public class SupportBundleRepo extends SystemRepoBase {

    /**
     * Mirrors the base steps and changes only RepoType.Generic to RepoType.Support.
     */
    @Override
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor descriptor, String repoKey) {
        LocalRepoConfig repoConfig = LocalRepoConfig.create(repoKey, RepoType.Support);
        addDefaultRepoLayout(descriptor, repoConfig);
        return repoConfig;
    }
}
