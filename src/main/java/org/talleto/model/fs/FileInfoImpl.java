/*
 * Holds the mutable metadata of one stored file. Its repository path and database id are fixed
 * when it is built, while size, timestamps, user names and the additional info can be set
 * afterwards. Checksums are not held directly: every checksum getter reads through additionalInfo
 * to its ChecksumsInfo, so replacing additionalInfo changes every checksum answer at once.
 * Identity rests only on repoPath, since equals, hashCode and toString all use it, so two
 * instances at the same path are equal even when their ids or sizes differ.
 */
package org.talleto.model.fs;

import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.fs.MutableFileInfo;
import org.talleto.repo.RepoPath;

/**
 * Plain, mutable file metadata.
 */
public class FileInfoImpl implements MutableFileInfo {

    /**
     * The original (client declared) value of a checksum that is trusted: it is taken from the
     * content, not from the client.
     */
    public static final String TRUSTED_FILE_MARKER = "NO_ORIG";

    private final RepoPath repoPath;
    private final long id;
    private long size;
    private long created;
    private long lastModified;
    private long lastUpdated;
    private String createdBy;
    private String modifiedBy;
    /**
     * Starts non-null so the checksum getters work before setAdditionalInfo is called; setting it
     * to null makes them throw NullPointerException.
     */
    private FileAdditionalInfo additionalInfo = new FileAdditionalInfo();

    public FileInfoImpl(RepoPath repoPath) {
        // Uses -1 as the id when the caller has none to give.
        this(repoPath, -1L);
    }

    public FileInfoImpl(RepoPath repoPath, long id) {
        this.repoPath = repoPath;
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    @Override
    public String getRelPath() {
        return repoPath.getPath();
    }

    @Override
    public String getName() {
        return repoPath.getName();
    }

    @Override
    public boolean isFolder() {
        // Always false for this class; FolderInfoImpl answers true.
        return false;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public void setCreated(long created) {
        this.created = created;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getModifiedBy() {
        return modifiedBy;
    }

    @Override
    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setAdditionalInfo(FileAdditionalInfo additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public ChecksumsInfo getChecksumsInfo() {
        return additionalInfo.getChecksumsInfo();
    }

    @Override
    public String getSha1() {
        return getChecksumsInfo().getSha1();
    }

    @Override
    public String getSha2() {
        // The SHA-2 value returned here is the SHA-256 checksum.
        return getChecksumsInfo().getSha256();
    }

    @Override
    public String getMd5() {
        return getChecksumsInfo().getMd5();
    }

    @Override
    public void createTrustedChecksums() {
        // Adds one ChecksumInfo per checksum type. Its original value is TRUSTED_FILE_MARKER and
        // its actual value is whatever was already known for that type, or null when the current
        // info has no entry for it.
        for (ChecksumType type : ChecksumType.values()) {
            ChecksumInfo current = getChecksumsInfo().getChecksumInfo(type);
            String actual = current != null ? current.getActual() : null;
            additionalInfo.addChecksumInfo(new ChecksumInfo(type, TRUSTED_FILE_MARKER, actual));
        }
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test means a subclass instance at the same path also counts as equal.
        return this == o || (o instanceof FileInfoImpl that && repoPath.equals(that.repoPath));
    }

    @Override
    public int hashCode() {
        return repoPath.hashCode();
    }

    @Override
    public String toString() {
        return repoPath.toString();
    }
}
