package org.talleto.resource;

import org.talleto.repo.RepoPath;

/**
 * What is known of a resource's content: where it is, its checksums, size and last modification
 * (epoch milliseconds). Values that are not known are null (checksums) or -1 / 0 (size, time).
 */
public interface RepoResourceInfo {

    RepoPath getRepoPath();

    String getSha1();

    String getSha2();

    String getMd5();

    long getSize();

    long getLastModified();

    /**
     * When the content was last stored or checked in this server (epoch milliseconds).
     */
    long getLastUpdated();
}
