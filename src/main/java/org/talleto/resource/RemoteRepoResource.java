package org.talleto.resource;

import jakarta.annotation.Nullable;

import org.apache.http.Header;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * A resource found on a remote repository's upstream and not (or not yet) stored here, with the
 * headers the upstream answered with.
 */
public class RemoteRepoResource implements RepoResource {

    private final RepoResourceInfo info;
    @Nullable
    private final Header[] allHeaders;

    public RemoteRepoResource(RepoResourceInfo info, @Nullable Header[] allHeaders) {
        this.info = info;
        this.allHeaders = allHeaders;
    }

    /**
     * The upstream's response headers, or null when not kept.
     */
    @Nullable
    public Header[] getAllHeaders() {
        return allHeaders;
    }

    @Override
    public RepoResourceInfo getInfo() {
        return info;
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public String getRepoKey() {
        return info.getRepoPath().getRepoKey();
    }

    @Override
    public String getPath() {
        return info.getRepoPath().getPath();
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public boolean isExpired() {
        return false;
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
        return info.getSize();
    }

    @Override
    public String toString() {
        return info.getRepoPath() + " (remote)";
    }
}
