package org.talleto.resource;

import org.talleto.repo.RepoPath;

/**
 * The info of a resource that has no content here (not found, blocked): only its path.
 */
final class PathOnlyResourceInfo implements RepoResourceInfo {

    private final RepoPath repoPath;

    PathOnlyResourceInfo(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public String getSha1() {
        return null;
    }

    @Override
    public String getSha2() {
        return null;
    }

    @Override
    public String getMd5() {
        return null;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public long getLastUpdated() {
        return 0;
    }
}
