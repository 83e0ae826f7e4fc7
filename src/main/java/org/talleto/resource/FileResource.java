/*
 * Presents a stored file, described by a FileInfo, as a found resource that is neither expired nor
 * expirable nor blocked. Each getter reads through to the held FileInfo at call time: path,
 * repository key, size and checksums come from it, not from values captured when the resource is
 * created.
 */
package org.talleto.resource;

import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/**
 * A stored file, found in its repository.
 */
public class FileResource implements RepoResource {

    private final FileInfo info;

    public FileResource(FileInfo info) {
        this.info = info;
    }

    @Override
    public RepoResourceInfo getInfo() {
        // Returns a new anonymous view on each call; every field is read from info when it is
        // asked for, so it is never a snapshot.
        return new RepoResourceInfo() {
            @Override
            public RepoPath getRepoPath() {
                return info.getRepoPath();
            }

            @Override
            public String getSha1() {
                return info.getSha1();
            }

            @Override
            public String getSha2() {
                return info.getSha2();
            }

            @Override
            public String getMd5() {
                return info.getMd5();
            }

            @Override
            public long getSize() {
                return info.getSize();
            }

            @Override
            public long getLastModified() {
                return info.getLastModified();
            }

            @Override
            public long getLastUpdated() {
                return info.getLastUpdated();
            }
        };
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public String getRepoKey() {
        return info.getRepoPath().getRepoKey();
    }

    @Override
    public String getPath() {
        return info.getRepoPath().getPath();
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isExpirable() {
        // Returns false here, while RemoteRepoResource returns true for content fetched from an
        // upstream.
        return false;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public long getSize() {
        // Gives the same number as getInfo().getSize(), because both read info.getSize().
        return info.getSize();
    }

    @Override
    public String toString() {
        return info.getRepoPath().toString();
    }
}
