package org.talleto.descriptor.config;

import java.util.Map;

import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;

/**
 * The central configuration of the server, as edited before a save.
 */
public interface MutableCentralConfigDescriptor extends CentralConfigDescriptor {

    void setForceNativeDbLocksMechanismInAutoMode(boolean forceNativeDbLocksMechanismInAutoMode);

    /**
     * Brings a new repository under the backups: a backup that excludes new repositories gets it in
     * its excluded list, every other backup covers it.
     */
    void conditionallyAddToBackups(String repoKey);

    void setLocalRepositoriesMap(Map<String, LocalRepoDescriptor> localRepositoriesMap);

    void setRemoteRepositoriesMap(Map<String, RemoteRepoDescriptor> remoteRepositoriesMap);

    void setVirtualRepositoriesMap(Map<String, VirtualRepoDescriptor> virtualRepositoriesMap);

    void setFederatedRepositoriesMap(Map<String, FederatedRepoDescriptor> federatedRepositoriesMap);

    void setReleaseBundlesRepositoriesMap(Map<String, ReleaseBundlesRepoDescriptor> releaseBundlesRepositoriesMap);
}
