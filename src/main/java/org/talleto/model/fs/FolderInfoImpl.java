/*
 * Holds the mutable metadata of one stored folder. Its repository path and id are fixed, while
 * timestamps and user names can be set. Unlike FileInfoImpl it has no size or checksums, isFolder
 * answers true, and the id must always be given. Equality, hash code and string form depend only
 * on repoPath.
 */
package org.talleto.model.fs;

import org.talleto.fs.FolderInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.repo.RepoPath;

/**
 * Plain, mutable folder metadata.
 */
public class FolderInfoImpl implements FolderInfo, MutableItemInfo {

    private final RepoPath repoPath;
    private final long id;
    private long created;
    private long lastModified;
    private long lastUpdated;
    private String createdBy;
    private String modifiedBy;

    public FolderInfoImpl(RepoPath repoPath, long id) {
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
        return true;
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

    @Override
    public boolean equals(Object o) {
        // Instances at the same path are equal whatever their ids or timestamps. A FileInfoImpl at
        // that path is never equal to this one, because it fails the instanceof test.
        return this == o || (o instanceof FolderInfoImpl that && repoPath.equals(that.repoPath));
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
