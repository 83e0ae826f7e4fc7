package org.talleto.fs;

/**
 * File metadata that is being built or changed.
 */
public interface MutableFileInfo extends FileInfo, MutableItemInfo {

    void setSize(long size);

    /**
     * Marks every checksum of the file as trusted: the checksums computed while the content is
     * stored are taken as the client's declared ones, so no checksum mismatch can be reported.
     */
    void createTrustedChecksums();
}
