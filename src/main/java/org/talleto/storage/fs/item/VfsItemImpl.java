/*
 * Serves the read-only view of a stored item: every getter reads the information given at
 * construction, except properties, which come from the supplied loader. The loader runs on the
 * first getProperties call, and its result is kept for later calls.
 */
package org.talleto.storage.fs.item;

import java.util.function.Supplier;

import jakarta.annotation.Nonnull;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

/**
 * A stored item, read-only: its information as read, and its properties loaded on first use.
 */
public class VfsItemImpl<T extends ItemInfo> implements VfsItem<T> {

    protected final T info;
    private final Supplier<Properties> propertiesLoader;
    /**
     * Null until the first getProperties call fills it from the loader.
     */
    private Properties properties;

    public VfsItemImpl(T info, Supplier<Properties> propertiesLoader) {
        this.info = info;
        this.propertiesLoader = propertiesLoader;
    }

    @Override
    public long getId() {
        return info.getId();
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
    public synchronized Properties getProperties() {
        if (properties == null) {
            properties = propertiesLoader.get();
        }
        return properties;
    }

    @Override
    public String toString() {
        return info.getRepoPath().toString();
    }
}
