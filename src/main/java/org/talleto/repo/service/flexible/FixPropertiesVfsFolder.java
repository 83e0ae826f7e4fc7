/*
 * Presents a wrapped item as a VfsFolder, forwarding folder info and children to it while
 * properties come from the supplied instance. The wrapped item must be a VfsFolder, or these calls
 * fail with ClassCastException.
 */
package org.talleto.repo.service.flexible;

import java.util.List;

import org.talleto.fs.FolderInfo;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFolder;
import org.talleto.sapi.fs.VfsItem;

public class FixPropertiesVfsFolder extends FixPropertiesVfsItem<FolderInfo> implements VfsFolder<FolderInfo> {
    public FixPropertiesVfsFolder(VfsItem<?> vfsFolder, Properties properties) {
        super(vfsFolder, properties);
    }

    @Override
    public FolderInfo getInfo() {
        return ((VfsFolder<FolderInfo>) vfsItem).getInfo();
    }

    @Override
    public boolean hasChildren() {
        return ((VfsFolder<?>) vfsItem).hasChildren();
    }

    @Override
    public List<VfsItem> getImmutableChildren() {
        return ((VfsFolder<?>) vfsItem).getImmutableChildren();
    }
}
