/*
 * Base for views that forward an item's id, path, name, repo key, type and creation time to a
 * wrapped VfsItem but answer getProperties with a separate Properties object. Callers can fill
 * that object independently of what the wrapped item reports; subclasses supply getInfo and the
 * file- or folder-specific methods.
 */
package org.talleto.repo.service.flexible;

import jakarta.annotation.Nonnull;

import lombok.Getter;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

@Getter
public abstract class FixPropertiesVfsItem<T extends ItemInfo> implements VfsItem<T> {
    protected final VfsItem<?> vfsItem;
    protected final Properties properties;

    FixPropertiesVfsItem(VfsItem<?> vfsItem, Properties properties) {
        this.vfsItem = vfsItem;
        this.properties = properties;
    }

    @Override
    public long getId() {
        return vfsItem.getId();
    }

    @Override
    public String getPath() {
        return vfsItem.getPath();
    }

    @Override
    public String getName() {
        return vfsItem.getName();
    }

    @Override
    public String getRepoKey() {
        return vfsItem.getRepoKey();
    }

    @Override
    public RepoPath getRepoPath() {
        return vfsItem.getRepoPath();
    }

    @Override
    public boolean isFile() {
        return vfsItem.isFile();
    }

    @Override
    public boolean isFolder() {
        return vfsItem.isFolder();
    }

    @Override
    public long getCreated() {
        return vfsItem.getCreated();
    }

    @Override
    @Nonnull
    public Properties getProperties() {
        return properties;
    }
}
