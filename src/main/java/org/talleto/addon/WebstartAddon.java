/*
 * Lets an addon customise how virtual repositories are created and how key stores are imported and
 * exported. Without an override, a plain virtual repository is built and key store handling does
 * nothing.
 */
package org.talleto.addon;

import org.talleto.api.config.CentralConfigService;
import org.talleto.common.addon.Addon;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

/**
 * Addon for webstart
 *
 */
public interface WebstartAddon extends Addon {

    /**
     * The default passes all four arguments straight to the VirtualRepo constructor, in the order
     * descriptor, config, repository service, config service.
     */
    default VirtualRepo createVirtualRepo(InternalRepositoryService repoService, VirtualRepoConfig repoConfig,
                                          VirtualRepoDescriptor descriptor, CentralConfigService centralConfigService) {
        return new VirtualRepo(descriptor, repoConfig, repoService, centralConfigService);
    }

    default void importKeyStore(ImportSettings settings) {
        // No-op by default
    }

    default void exportKeyStore(ExportSettings exportSettings) {
        // No-op by default
    }
}
