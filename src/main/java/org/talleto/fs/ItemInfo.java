package org.talleto.fs;

import org.talleto.repo.RepoPath;

/**
 * Read-only metadata of one stored item (file or folder). Times are epoch milliseconds.
 */
public interface ItemInfo {

    /**
     * @return the item's node id; -1 for an item that is not stored yet
     */
    long getId();

    RepoPath getRepoPath();

    String getRepoKey();

    /**
     * @return the path inside the repository
     */
    String getRelPath();

    String getName();

    boolean isFolder();

    long getCreated();

    long getLastModified();

    /**
     * @return when the item was last written in this server
     */
    long getLastUpdated();

    String getCreatedBy();

    String getModifiedBy();
}
