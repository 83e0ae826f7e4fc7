package org.talleto.model.fs;

import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumsInfo;

/**
 * The part of a file's metadata that is not on every item: its checksums.
 */
public class FileAdditionalInfo {

    private final ChecksumsInfo checksumsInfo = new ChecksumsInfo();

    public void addChecksumInfo(ChecksumInfo checksumInfo) {
        checksumsInfo.addChecksumInfo(checksumInfo);
    }

    public ChecksumsInfo getChecksumsInfo() {
        return checksumsInfo;
    }
}
