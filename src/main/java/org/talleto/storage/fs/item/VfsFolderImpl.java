/*
 * Presents a stored folder read-only, asking VfsService on each call whether it has children and
 * what they are, so nothing about the children is kept between calls.
 */
package org.talleto.storage.fs.item;

import java.util.List;
import java.util.function.Supplier;

import org.talleto.fs.FolderInfo;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFolder;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.service.VfsService;

/**
 * A stored folder, read-only; its children are read from the storage when asked for.
 */
public class VfsFolderImpl extends VfsItemImpl<FolderInfo> implements VfsFolder<FolderInfo> {

    private final VfsService vfsService;

    public VfsFolderImpl(FolderInfo info, Supplier<Properties> propertiesLoader, VfsService vfsService) {
        super(info, propertiesLoader);
        this.vfsService = vfsService;
    }

    @Override
    public boolean hasChildren() {
        return vfsService.hasChildren(getRepoPath());
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<VfsItem> getImmutableChildren() {
        // The copy cannot be modified, so callers cannot change the list they get.
        return List.copyOf(vfsService.getChildren(getRepoPath()));
    }
}
