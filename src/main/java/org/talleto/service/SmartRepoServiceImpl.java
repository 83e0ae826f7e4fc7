package org.talleto.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;

/**
 * Smart remote repositories: remote repositories whose upstream is a server of this kind, with content
 * synchronisation switched on. Only {@link #isSmartRepo} has callers; the synchronisation of statistics,
 * properties and deletions with the upstream is not done.
 */
@Service
@RequiredArgsConstructor
public class SmartRepoServiceImpl implements SmartRepoService {

    private final RepositoryService repositoryService;

    @Override
    public void onFileDownload(RepoResource resource) {
    }

    @Override
    public boolean updateProperties(RepoResource resource) {
        return false;
    }

    @Override
    public boolean isArtifactMarkedAsRemoteDeleted(RepoResource resource) {
        return false;
    }

    @Override
    public boolean isSmartRepo(String repoKey) {
        RemoteRepoConfig config = repositoryService.getRemoteRepoConfigByKey(repoKey);
        return config != null && config.getRepoTypeConfig().getContentSynchronisation() != null
                && config.getRepoTypeConfig().getContentSynchronisation().isEnabled();
    }
}
