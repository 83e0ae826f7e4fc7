package org.talleto.api.config;

import java.util.List;

import org.talleto.model.RepoConfig;

/**
 * Stores repository configs converted from an older configuration format.
 */
public interface RepoConfigBackwardsCompatibleImportProcessor {

    /**
     * @param isUpgrade whether the configs come from an upgrade (stored as they are) rather than
     *                  an import
     * @param validate  whether the change validators run
     */
    void importRepoConfigs(List<RepoConfig> repoConfigs, boolean isUpgrade, boolean validate);

    void reloadRepoConfigs();

    int countAll();
}
