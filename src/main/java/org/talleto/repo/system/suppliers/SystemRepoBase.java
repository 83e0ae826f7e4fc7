/*
 * Common builder for system repository configurations. Subclasses override buildRepoConfig and, if
 * needed, populateReferenceEntities, while the final createSystemRepoConfig fixes the order of the
 * two steps.
 */
package org.talleto.repo.system.suppliers;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RepoConfig;

public abstract class SystemRepoBase {

    /**
     * Default for subclasses that override nothing: a Generic local repository with the
     * simple-default layout when it exists.
     */
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor descriptor, String repoKey) {
        LocalRepoConfig repoConfig = LocalRepoConfig.create(repoKey, RepoType.Generic);
        addDefaultRepoLayout(descriptor, repoConfig);
        return repoConfig;
    }

    /**
     * Leaves the layout reference untouched when the descriptor is null or defines no layout named
     * simple-default.
     */
    protected void addDefaultRepoLayout(CentralConfigDescriptor descriptor, RepoConfig repoConfig) {
        if (descriptor != null && descriptor.getRepoLayout("simple-default") != null) {
            repoConfig.getBaseConfig().setRepoLayoutRef("simple-default");
        }
    }

    public void populateReferenceEntities(CentralConfigDescriptor descriptor, LocalRepoConfig repoConfig) {
        // override in implement classes as needed
    }

    /**
     * Builds first and populates second, so reference entities can overwrite anything
     * buildRepoConfig set.
     */
    public final LocalRepoConfig createSystemRepoConfig(CentralConfigDescriptor descriptor, String repoKey) {
        LocalRepoConfig repoConfig = buildRepoConfig(descriptor, repoKey);
        populateReferenceEntities(descriptor, repoConfig);
        return repoConfig;
    }
}
