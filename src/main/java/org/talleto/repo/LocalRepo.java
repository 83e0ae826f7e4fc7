package org.talleto.repo;

import org.talleto.api.module.ModuleInfo;
import org.talleto.api.module.ModuleInfoUtils;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.model.RealRepoConfig;

/**
 * A repository that stores its content: local, federated and cache repositories.
 */
public interface LocalRepo<T extends LocalRepoDescriptor, C extends RealRepoConfig>
        extends RealRepo<T, C>, StoringRepo<T, C> {

    /**
     * @return the module coordinates read from the path by this repository's layout
     */
    default ModuleInfo getItemModuleInfo(String relPath) {
        return ModuleInfoUtils.moduleInfoFromArtifactPath(relPath, getDescriptor().getRepoLayout());
    }
}
