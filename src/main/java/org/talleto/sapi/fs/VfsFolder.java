package org.talleto.sapi.fs;

import java.util.List;

import org.talleto.fs.FolderInfo;

/**
 * A stored folder.
 */
public interface VfsFolder<T extends FolderInfo> extends VfsItem<T> {

    boolean hasChildren();

    /**
     * @return the direct children, read-only
     */
    List<VfsItem> getImmutableChildren();
}
