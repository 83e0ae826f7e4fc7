package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;

/**
 * The central configuration of the server: read it, edit a copy and save it.
 */
public interface CentralConfigService {

    /**
     * @return the current configuration (read-only; null before it is loaded)
     */
    <T extends CentralConfigDescriptor> T getDescriptor();

    /**
     * @return a copy of the current configuration to edit and then save
     */
    MutableCentralConfigDescriptor getMutableDescriptor();

    /**
     * Stores the edited configuration and reloads the beans that depend on it.
     */
    void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor);

    /**
     * Like {@link #saveEditedDescriptorAndReload(MutableCentralConfigDescriptor)}, for a save made
     * for the given (new) repository.
     */
    void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor, LocalRepoDescriptor repoDescriptor);

    /**
     * @return the settings of the system configuration file
     */
    ArtifactorySystemConfig getSystemConfiguration();

    /**
     * @return the base URL of the platform, or null when unknown
     */
    BaseUrlModel getPlatformBaseUrl();

    /**
     * @return true once the application context is fully created
     */
    boolean isContextCreated();
}
