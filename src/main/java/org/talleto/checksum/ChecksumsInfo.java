package org.talleto.checksum;

import java.util.EnumMap;
import java.util.Map;

import jakarta.annotation.Nullable;

/**
 * The checksums of one file, one entry per checksum type.
 */
public class ChecksumsInfo {

    private final Map<ChecksumType, ChecksumInfo> checksums = new EnumMap<>(ChecksumType.class);

    /**
     * Adds or replaces the checksum of the entry's type.
     */
    public void addChecksumInfo(ChecksumInfo checksumInfo) {
        checksums.put(checksumInfo.getType(), checksumInfo);
    }

    @Nullable
    public ChecksumInfo getChecksumInfo(ChecksumType type) {
        return checksums.get(type);
    }

    /**
     * @return the actual sha1 value, null when unknown
     */
    @Nullable
    public String getSha1() {
        return actualOf(ChecksumType.sha1);
    }

    /**
     * @return the actual sha256 value, null when unknown
     */
    @Nullable
    public String getSha256() {
        return actualOf(ChecksumType.sha256);
    }

    /**
     * @return the actual md5 value, null when unknown
     */
    @Nullable
    public String getMd5() {
        return actualOf(ChecksumType.md5);
    }

    private String actualOf(ChecksumType type) {
        ChecksumInfo info = checksums.get(type);
        return info != null ? info.getActual() : null;
    }

    @Override
    public String toString() {
        return checksums.values().toString();
    }
}
