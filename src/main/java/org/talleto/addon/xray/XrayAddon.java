package org.talleto.addon.xray;

import java.util.List;
import java.util.Map;

import org.talleto.common.addon.Addon;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;

/**
 * Integration with the security scanner.
 */
public interface XrayAddon extends Addon {

    /**
     * @return true when the scanner integration is configured and enabled
     */
    boolean isXrayEnabled();

    /**
     * Reports repository changes so that the scanner updates its indexed repositories.
     */
    void reportReposIndexDiff(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges);

    /**
     * @return true when the integration is enabled and the repository is indexed by the scanner
     */
    boolean isXrayConfPerRepoAndIntegrationEnabled(String repoKey);

    ArtifactXrayInfo getArtifactXrayInfo(RepoPath repoPath);
}
