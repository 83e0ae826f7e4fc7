/*
 * Storage interceptor that, when a lead-artifact file is deleted, asks the metadata index handler
 * to delete the package asynchronously, passing the properties the file had before deletion.
 * beforeDelete asks a MutableVfsFile that was not originally new to mark its original properties.
 * afterDelete applies the same folder and lead-artifact filter and sends a delete only when the
 * file reports original properties as available. It passes those properties as a map, or null if
 * reading them fails. Both collaborators are injected through setters.
 */
package org.talleto.metadata.service.interceptor;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.leadartifact.LeadArtifactFacade;
import org.talleto.md.PropertiesInfo;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MetadataIndexingInterceptorImpl extends StorageInterceptorAdapter {

    /**
     * Logged at debug level when the original properties cannot be read in afterDelete.
     */
    private static final String PROPS_NOT_FOUND = "No original properties found {}";
    private MetadataServiceIndexHandler packageMetadataServiceIndexHandler;
    private LeadArtifactFacade leadArtifactFacade;

    @Autowired
    public void setPackageMetadataServiceIndexHandler(MetadataServiceIndexHandler packageMetadataServiceIndexHandler) {
        this.packageMetadataServiceIndexHandler = packageMetadataServiceIndexHandler;
    }

    @Autowired
    public void setLeadArtifactFacade(LeadArtifactFacade leadArtifactFacade) {
        this.leadArtifactFacade = leadArtifactFacade;
    }

    @Override
    public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Only process files (not folders) that are lead artifacts
        if (fsItem.isFolder() || !leadArtifactFacade.isLeadArtifact(fsItem.getRepoPath())) {
            return;
        }
        // Files that were originally new are not marked; the log line below records whether that
        // or a non-MutableVfsFile item was the reason.
        if (fsItem instanceof MutableVfsFile mutableVfsFile && !mutableVfsFile.isOriginallyNew()) {
            log.info("Marking original properties for item: {}", fsItem.getRepoPath());
            mutableVfsFile.markOriginalProperties();
        } else {
            log.info("Not marking original properties, {}, {}", fsItem.getRepoPath(), (fsItem instanceof MutableVfsFile mutableVfsFile && mutableVfsFile.isOriginallyNew()) ? "item is new" : "item is not a MutableVfsFile");
        }
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Only process files (not folders) that are lead artifacts
        RepoPath path = fsItem.getRepoPath();
        // Same filter as beforeDelete, so only lead-artifact files that are not folders reach the
        // delete request.
        if (fsItem.isFolder() || !leadArtifactFacade.isLeadArtifact(path)) {
            return;
        }
        // Check if the item is a MutableVfsFile and original properties are available
        if (fsItem instanceof MutableVfsFile mutableVfsFile && mutableVfsFile.isOriginalPropertiesAvailable()) {
            // The try also covers the first deletePackageAsync call, so an exception from that
            // call leads to a second call with null properties.
            try {
                PropertiesInfo originalProperties = mutableVfsFile.getOriginalProperties();
                packageMetadataServiceIndexHandler.deletePackageAsync(fsItem.getInfo(), originalProperties.asMap());
            } catch (Exception e) {
                log.debug(PROPS_NOT_FOUND, path);
                // The delete request is still sent with null properties, so a failure to read them
                // does not prevent the package from being removed from the index.
                packageMetadataServiceIndexHandler.deletePackageAsync(fsItem.getInfo(), null);
            }
        }
    }

}
