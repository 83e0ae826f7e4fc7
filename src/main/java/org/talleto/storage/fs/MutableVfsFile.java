package org.talleto.storage.fs;

import org.talleto.fs.MutableFileInfo;
import org.talleto.md.PropertiesInfo;
import org.talleto.sapi.fs.VfsFile;

/**
 * A stored file opened for writing. It keeps the properties it had before this session's changes,
 * once they are marked, so that hooks can compare old and new properties.
 */
public interface MutableVfsFile extends MutableVfsItem<MutableFileInfo>, VfsFile<MutableFileInfo> {

    /**
     * @return true when the file did not exist before this session
     */
    boolean isOriginallyNew();

    /**
     * Takes a copy of the current properties as the original properties.
     */
    void markOriginalProperties();

    boolean isOriginalPropertiesAvailable();

    /**
     * @return the properties copied by {@link #markOriginalProperties()}
     */
    PropertiesInfo getOriginalProperties();
}
