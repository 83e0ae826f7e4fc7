package org.talleto.metadata.service.indexer;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * Entry point for real-time metadata service indexing.
 */
public interface MetadataServiceIndexHandler {

    /**
     * Index a package and its properties.
     *
     * @param itemInfo    The item to index
     * @param properties  The item's properties
     */
    void indexPackageAsync(ItemInfo itemInfo, Properties properties);

    /**
     * Deletes the package from the metadata service store.
     *
     * @param itemInfo      The destroyed item
     * @param internalData  Additional data about the deletion; may be {@code null}
     */
    void deletePackageAsync(ItemInfo itemInfo, @Nullable Map<String, Collection<String>> internalData);

    /**
     * Notifies the metadata service that a property on an existing item has changed.
     *
     * @param repoPath    The repo path of the item whose property changed
     * @param eventSource The changed properties; may be {@code null}
     */
    void notifyPropertyChange(RepoPath repoPath, @Nullable Properties eventSource);
}
