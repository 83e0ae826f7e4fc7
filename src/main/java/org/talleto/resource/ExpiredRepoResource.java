package org.talleto.resource;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * A cached resource whose cache period has passed: it is still there but must be fetched again
 * before it is served as found.
 */
public class ExpiredRepoResource implements RepoResource {

    private final RepoResource wrapped;

    public ExpiredRepoResource(RepoResource wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public RepoResourceInfo getInfo() {
        return wrapped.getInfo();
    }

    @Override
    public RepoPath getRepoPath() {
        return wrapped.getRepoPath();
    }

    @Override
    public String getRepoKey() {
        return wrapped.getRepoKey();
    }

    @Override
    public String getPath() {
        return wrapped.getPath();
    }

    @Override
    public boolean isFound() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return true;
    }

    @Override
    public boolean isExpirable() {
        return true;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public long getSize() {
        return wrapped.getSize();
    }

    @Override
    public String toString() {
        return wrapped + " (expired)";
    }
}
