package org.talleto.storage.fs.item;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.talleto.fs.MutableItemInfo;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.service.VfsService;

/**
 * A stored (or new) item opened for writing in the current storage session: its information and
 * properties are changed in memory and written, or the item deleted, when the session is saved.
 */
public class MutableVfsItemImpl<T extends MutableItemInfo> implements MutableVfsItem<T> {

    protected T info;
    @Nullable
    private final T originalInfo;
    private final Properties properties = new PropertiesImpl();
    @Nullable
    private final Properties originalProperties;
    private long id;
    private DeleteContext deleteContext;

    /**
     * @param originalInfo       the stored item it replaces, null for a new item
     * @param originalProperties the stored properties of that item, null for a new item
     */
    public MutableVfsItemImpl(T info, @Nullable T originalInfo, @Nullable Properties originalProperties) {
        this.info = info;
        this.originalInfo = originalInfo;
        this.originalProperties = originalProperties;
        this.id = originalInfo == null ? -1 : originalInfo.getId();
        if (originalProperties != null) {
            properties.putAll(originalProperties);
        }
    }

    /**
     * @return true while the item was never stored
     */
    public boolean isNew() {
        return id < 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getPath() {
        return info.getRelPath();
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getRepoKey() {
        return info.getRepoKey();
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public boolean isFile() {
        return !info.isFolder();
    }

    @Override
    public boolean isFolder() {
        return info.isFolder();
    }

    @Override
    public long getCreated() {
        return info.getCreated();
    }

    @Override
    public T getInfo() {
        return info;
    }

    @Nonnull
    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * Replaces every property of the item.
     */
    public void setProperties(Properties newProperties) {
        properties.keySet().clear();
        properties.putAll(newProperties);
    }

    @Override
    public boolean delete(DeleteContext ctx) {
        this.deleteContext = ctx;
        return true;
    }

    public boolean isDeleted() {
        return deleteContext != null;
    }

    @Nullable
    public DeleteContext getDeleteContext() {
        return deleteContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void revertChanges() {
        deleteContext = null;
        if (originalInfo != null) {
            info = (T) VfsService.copyInfo(originalInfo, originalInfo.getRepoPath(), originalInfo.getId());
        }
        properties.keySet().clear();
        if (originalProperties != null) {
            properties.putAll(originalProperties);
        }
    }

    @Override
    public String toString() {
        return info.getRepoPath().toString();
    }
}
