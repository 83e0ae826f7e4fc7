package org.talleto.fs;

import org.talleto.checksum.ChecksumsInfo;

/**
 * Read-only metadata of a stored file.
 */
public interface FileInfo extends ItemInfo {

    /**
     * @return the length of the content in bytes
     */
    long getSize();

    ChecksumsInfo getChecksumsInfo();

    String getSha1();

    String getSha2();

    String getMd5();
}
