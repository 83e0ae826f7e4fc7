/*
 * A thin access layer between a storing repository and the VFS service: lookups by RepoPath or
 * item info, mutable handles and file creation go straight to VfsService. The stored repoKey is
 * used only by itemExists, which turns a relative path into a full RepoPath; the other methods act
 * on whatever repository the given path names. getInfo turns a lookup into either a found file
 * resource or a 404 unfound resource.
 */
package org.talleto.repo.db;

import jakarta.annotation.Nullable;

import org.apache.http.HttpStatus;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.resource.FileResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.service.VfsService;

/**
 * The items a storing repository keeps under its key, read and opened for writing through the storage.
 */
public class RepoStorage {

    private final String repoKey;
    private final VfsService vfsService;

    public RepoStorage(String repoKey, VfsService vfsService) {
        this.repoKey = repoKey;
        this.vfsService = vfsService;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <I extends ItemInfo> VfsItem<I> getImmutableFsItem(RepoPath repoPath) {
        return (VfsItem<I>) vfsService.getItem(repoPath);
    }

    public <I extends ItemInfo> VfsItem<I> getImmutableFsItem(ItemInfo itemInfo) {
        return vfsService.toItem(itemInfo);
    }

    @Nullable
    public VfsFile<?> getImmutableFile(RepoPath repoPath) {
        // A folder and a missing item both give null.
        return vfsService.getItem(repoPath) instanceof VfsFile<?> file ? file : null;
    }

    @Nullable
    public MutableVfsItem<?> getMutableFsItem(RepoPath repoPath) {
        return vfsService.getMutable(repoPath);
    }

    public MutableVfsItem<MutableItemInfo> getMutableFsItem(VfsItem<?> item, ItemInfo originalInfo,
            @Nullable Properties originalProperties) {
        return vfsService.openCopy(item, originalInfo, originalProperties);
    }

    public MutableVfsFile createOrGetFile(RepoPath repoPath) {
        return vfsService.createOrGetFile(repoPath);
    }

    public boolean itemExists(String relPath) {
        // Example: key libs and relPath org/a.jar check libs/org/a.jar; a folder at that path also
        // counts as existing.
        return vfsService.getItem(InternalRepoPathFactory.create(repoKey, relPath)) != null;
    }

    /**
     * @return the stored file at the path as a found resource, else an unfound one
     */
    public RepoResource getInfo(RepoPath repoPath) {
        VfsItem<?> item = vfsService.getItem(repoPath);
        if (item == null) {
            return new UnfoundRepoResource(repoPath, "Could not find resource", HttpStatus.SC_NOT_FOUND);
        }
        if (item.isFolder()) {
            // A folder is refused with 404 too, so only a file reaches the FileInfo cast below.
            return new UnfoundRepoResource(repoPath, "A folder is stored at the path", HttpStatus.SC_NOT_FOUND);
        }
        return new FileResource((FileInfo) item.getInfo());
    }
}
