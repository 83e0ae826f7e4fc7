package org.talleto.resource;

import java.nio.charset.StandardCharsets;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * A found resource whose content was produced in memory (e.g. filtered metadata) instead of being
 * read from storage; it keeps the identity of the resource it stands for.
 */
public class ResolvedResource implements RepoResource {

    private final RepoResource wrapped;
    private final String content;

    public ResolvedResource(RepoResource wrapped, String content) {
        this.wrapped = wrapped;
        this.content = content;
    }

    /**
     * The content to serve instead of the stored one.
     */
    public String getContent() {
        return content;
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
        return true;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isExpirable() {
        return false;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public long getSize() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String toString() {
        return wrapped + " (resolved)";
    }
}
