/*
 * Carries the outcome of a failed lookup: it serves as a RepoResource and also exposes the status
 * code, detail and reason category on the same object. It answers not found, not expired, not
 * expirable and not blocked, with size -1 and info that holds only the path.
 */
package org.talleto.resource;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * A resource that was looked up and not found (or not served): the status code the request ends
 * with (404 by default), a detail text for the caller and the reason category.
 */
public class UnfoundRepoResource implements RepoResource, UnfoundRepoResourceReason {

    private final RepoPath repoPath;
    private final String detail;
    private final int statusCode;
    private final Reason reason;

    /**
     * Sets the reason to Reason.UNDEFINED; the status code is not defaulted here, so each caller
     * must pass it.
     */
    public UnfoundRepoResource(RepoPath repoPath, String detail, int statusCode) {
        this(repoPath, detail, statusCode, Reason.UNDEFINED);
    }

    public UnfoundRepoResource(RepoPath repoPath, String detail, int statusCode, Reason reason) {
        this.repoPath = repoPath;
        this.detail = detail;
        this.statusCode = statusCode;
        this.reason = reason;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public Reason getReason() {
        return reason;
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

    @Override
    public RepoResourceInfo getInfo() {
        // Builds a new path-only info on each call: null checksums, size -1, times 0.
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
        // Returns false, which sets it apart from BlockedRepoResource even though both answer
        // isFound false.
        return false;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public String toString() {
        // With status 404 and detail "Not found", the text ends with " (not found: 404 Not
        // found)".
        return repoPath + " (not found: " + statusCode + " " + detail + ")";
    }
}
