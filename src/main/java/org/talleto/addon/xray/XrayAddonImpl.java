package org.talleto.addon.xray;

import java.util.List;
import java.util.Map;

import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * The security scanner is a server of its own, which this installation is not connected to: the integration
 * is off, no repository is indexed and no artifact has been scanned.
 */
@Component
public class XrayAddonImpl implements XrayAddon {

    @Override
    public boolean isXrayEnabled() {
        return false;
    }

    @Override
    public void reportReposIndexDiff(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        // no scanner to report to
    }

    @Override
    public boolean isXrayConfPerRepoAndIntegrationEnabled(String repoKey) {
        return false;
    }

    @Override
    public ArtifactXrayInfo getArtifactXrayInfo(RepoPath repoPath) {
        return new ArtifactXrayInfo();
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
