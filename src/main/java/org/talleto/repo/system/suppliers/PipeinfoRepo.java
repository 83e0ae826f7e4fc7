/*
 * Shapes the pipeline-info system repository as a PipeInfo-typed local repository.
 */
package org.talleto.repo.system.suppliers;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;

public class PipeinfoRepo extends SystemRepoBase{
    /**
     * Skips addDefaultRepoLayout, so no layout reference is set and the descriptor goes unused.
     */
    @Override
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor configDescriptor, String repoKey) {
        return LocalRepoConfig.create(repoKey, RepoType.PipeInfo);
    }
}
