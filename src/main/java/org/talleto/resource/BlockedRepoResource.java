/*
 * Answers every status query with fixed values: not found, not expired, not expirable, blocked,
 * and size -1. A caller that checks only isFound treats it as a miss, while isBlocked tells it
 * apart from UnfoundRepoResource, whose isBlocked is false.
 */
package org.talleto.resource;

import jakarta.annotation.Nullable;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * A resource that exists but may not be served: a policy blocked it. The message (if any) tells
 * why; the type tells which policy.
 */
public class BlockedRepoResource implements RepoResource {

    public enum BlockedType {
        CURATION, XRAY
    }

    private final RepoPath repoPath;
    @Nullable
    private final String message;
    private final BlockedType blockedType;

    public BlockedRepoResource(RepoPath repoPath, @Nullable String message, BlockedType blockedType) {
        this.repoPath = repoPath;
        this.message = message;
        this.blockedType = blockedType;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public BlockedType getBlockedType() {
        return blockedType;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    @Override
    public String getPath() {
        return repoPath.getPath();
    }

    /**
     * Builds a new path-only info on each call, with null checksums, size -1 and times 0.
     */
    @Override
    public RepoResourceInfo getInfo() {
        return new PathOnlyResourceInfo(repoPath);
    }

    @Override
    public boolean isFound() {
        return false;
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
        return true;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public String toString() {
        // For a curation block the text ends with " (blocked by CURATION)".
        return repoPath + " (blocked by " + blockedType + ")";
    }
}
