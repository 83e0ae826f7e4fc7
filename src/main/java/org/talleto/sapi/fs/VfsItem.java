package org.talleto.sapi.fs;

import jakarta.annotation.Nonnull;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * A stored item (file or folder) as seen through the virtual file system: its identity, its
 * metadata and its properties.
 */
public interface VfsItem<T extends ItemInfo> {

    /**
     * @return the item's node id
     */
    long getId();

    /**
     * @return the path inside the repository
     */
    String getPath();

    String getName();

    String getRepoKey();

    RepoPath getRepoPath();

    boolean isFile();

    boolean isFolder();

    /**
     * @return creation time, epoch milliseconds
     */
    long getCreated();

    T getInfo();

    @Nonnull
    Properties getProperties();
}
