package org.talleto.storage.fs.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jakarta.annotation.Nullable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.talleto.api.events.EventLogHintManager;
import org.talleto.api.security.SecurityService;
import org.talleto.event.EventType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableFileInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.md.Properties;
import org.talleto.model.fs.FileAdditionalInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.model.fs.FolderInfoImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.StorageException;
import org.talleto.storage.binstore.service.ArtifactoryBinaryServiceImpl;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;
import org.talleto.storage.db.fs.dao.PropertiesDaoImpl;
import org.talleto.storage.event.EventsService;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.item.MutableVfsFileImpl;
import org.talleto.storage.fs.item.MutableVfsItemImpl;
import org.talleto.storage.fs.item.VfsFileImpl;
import org.talleto.storage.fs.item.VfsFolderImpl;
import org.talleto.storage.fs.item.VfsItemImpl;
import org.talleto.storage.fs.session.StorageSession;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.talleto.storage.fs.session.StorageSessionImpl;

/**
 * The stored items as the repositories see them: read-only items read from the nodes and properties
 * tables, and items opened for writing in a storage session, which writes them when it is saved. A session
 * runs in one database transaction; its write locks (one per path) are released when it ends.
 */
@Service
public class VfsService {

    private final NodesDaoImpl nodesDao;
    private final PropertiesDaoImpl propertiesDao;
    private final ArtifactoryBinaryServiceImpl binaryService;
    private final ObjectProvider<PlatformTransactionManager> transactionManager;
    private final ObjectProvider<SecurityService> securityService;
    private final ObjectProvider<EventsService> eventsService;
    private final LoadingCache<RepoPath, ReentrantLock> locks = CacheBuilder.newBuilder().weakValues()
            .build(CacheLoader.from(path -> new ReentrantLock()));

    public VfsService(NodesDaoImpl nodesDao, PropertiesDaoImpl propertiesDao, ArtifactoryBinaryServiceImpl binaryService,
            ObjectProvider<PlatformTransactionManager> transactionManager, ObjectProvider<SecurityService> securityService,
            ObjectProvider<EventsService> eventsService) {
        this.eventsService = eventsService;
        this.nodesDao = nodesDao;
        this.propertiesDao = propertiesDao;
        this.binaryService = binaryService;
        this.transactionManager = transactionManager;
        this.securityService = securityService;
    }

    /**
     * Work run in a storage session.
     */
    @FunctionalInterface
    public interface SessionWork<T, E extends Exception> {
        T run() throws E;
    }

    /**
     * @return the name of the user the current thread works for
     */
    public String currentUser() {
        SecurityService security = securityService.getIfAvailable();
        String user = security != null ? security.currentUsername() : null;
        return user != null ? user : "anonymous";
    }

    // ---- reads

    @Nullable
    public VfsItem<?> getItem(RepoPath repoPath) {
        ItemInfo info = nodesDao.findItem(repoPath);
        return info == null ? null : toItem(info);
    }

    /**
     * @return a read-only item on the information; its properties are read from the storage
     */
    @SuppressWarnings("unchecked")
    public <I extends ItemInfo> VfsItem<I> toItem(ItemInfo info) {
        if (info.isFolder()) {
            return (VfsItem<I>) new VfsFolderImpl((org.talleto.fs.FolderInfo) info, () -> getProperties(info.getId()), this);
        }
        return (VfsItem<I>) new VfsFileImpl((FileInfo) info, () -> getProperties(info.getId()), binaryService);
    }

    public List<VfsItem<?>> getChildren(RepoPath folder) {
        List<VfsItem<?>> children = new ArrayList<>();
        nodesDao.getChildren(folder).forEach(info -> children.add(toItem(info)));
        return children;
    }

    /**
     * @return the item at the path and everything below it, parents before children
     */
    public List<ItemInfo> getSubtree(RepoPath repoPath) {
        return nodesDao.getSubtree(repoPath);
    }

    public boolean hasChildren(RepoPath folder) {
        return nodesDao.hasChildren(folder);
    }

    public Properties getProperties(long nodeId) {
        return nodeId < 0 ? new PropertiesImpl() : propertiesDao.getProperties(nodeId);
    }

    // ---- sessions

    /**
     * Runs the work in the storage session of the thread, or in a new one (with its own transaction) that
     * is saved when the work ends without failure.
     */
    public <T, E extends Exception> T runInSession(SessionWork<T, E> work) throws E {
        if (StorageSessionHolder.getSession() != null) {
            return work.run();
        }
        StorageSessionImpl session = new StorageSessionImpl(locks::getUnchecked, this::write);
        StorageSessionHolder.setSession(session);
        boolean commit = false;
        try {
            PlatformTransactionManager tm = transactionManager.getIfAvailable();
            T result;
            if (tm == null) {
                result = work.run();
                session.save();
            } else {
                result = new TransactionTemplate(tm).execute(status -> {
                    try {
                        T value = work.run();
                        session.save();
                        return value;
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new WorkFailure(e);
                    }
                });
            }
            commit = true;
            return result;
        } catch (WorkFailure failure) {
            @SuppressWarnings("unchecked")
            E cause = (E) failure.getCause();
            throw cause;
        } finally {
            StorageSessionHolder.setSession(null);
            session.end(commit);
            EventLogHintManager.clear();
        }
    }

    private static class WorkFailure extends RuntimeException {
        WorkFailure(Exception cause) {
            super(cause);
        }
    }

    private StorageSessionImpl requireSession() {
        StorageSession session = StorageSessionHolder.getSession();
        if (!(session instanceof StorageSessionImpl impl)) {
            throw new IllegalStateException("Items are opened for writing only inside a storage session");
        }
        return impl;
    }

    /**
     * @return the item at the path opened for writing in the session (null when nothing is stored there)
     */
    @Nullable
    public MutableVfsItemImpl<?> getMutable(RepoPath repoPath) {
        StorageSessionImpl.LockEntry entry = requireSession().lock(repoPath);
        if (entry.getWriteFsItem() instanceof MutableVfsItemImpl<?> opened) {
            return opened;
        }
        ItemInfo stored = nodesDao.findItem(repoPath);
        if (stored == null) {
            return null;
        }
        MutableVfsItemImpl<?> item = open(copyInfo(stored, stored.getRepoPath(), stored.getId()), stored,
                propertiesDao.getProperties(stored.getId()));
        entry.setWriteFsItem(item);
        return item;
    }

    /**
     * @return the stored item as it is opened for writing, outside any session: the delete hooks keep its
     * original properties on it; nothing done to it is written
     */
    public MutableVfsItemImpl<?> toDetachedMutable(ItemInfo stored) {
        return open(copyInfo(stored, stored.getRepoPath(), stored.getId()), stored,
                propertiesDao.getProperties(stored.getId()));
    }

    /**
     * @return the file at the path opened for writing, a new one when nothing is stored there
     */
    public MutableVfsFileImpl createOrGetFile(RepoPath repoPath) {
        MutableVfsItemImpl<?> item = getMutable(repoPath);
        if (item == null) {
            FileInfoImpl info = new FileInfoImpl(RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath()));
            stamp(info, true);
            item = new MutableVfsFileImpl(info, null, null, binaryService);
            requireSession().lock(repoPath).setWriteFsItem(item);
        }
        if (!(item instanceof MutableVfsFileImpl file)) {
            throw new StorageException("A folder is stored at " + repoPath + ", not a file");
        }
        return file;
    }

    /**
     * @return the folder at the path opened for writing, a new one when nothing is stored there
     */
    @SuppressWarnings("unchecked")
    public MutableVfsItemImpl<MutableItemInfo> createOrGetFolder(RepoPath repoPath) {
        MutableVfsItemImpl<?> item = getMutable(repoPath);
        if (item == null) {
            FolderInfoImpl info = new FolderInfoImpl(RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath() + "/"), -1);
            stamp(info, true);
            item = new MutableVfsItemImpl<>(info, null, null);
            requireSession().lock(repoPath).setWriteFsItem(item);
        }
        if (item.isFile()) {
            throw new StorageException("A file is stored at " + repoPath + ", not a folder");
        }
        return (MutableVfsItemImpl<MutableItemInfo>) item;
    }

    /**
     * Opens an item for writing at the item's path, built on the item's information and properties.
     *
     * @param originalInfo       what is stored at the path now (the item's own information when nothing is)
     * @param originalProperties the properties stored at the path now, null when nothing is stored there
     */
    @SuppressWarnings("unchecked")
    public MutableVfsItem<MutableItemInfo> openCopy(VfsItem<?> item, ItemInfo originalInfo,
            @Nullable Properties originalProperties) {
        RepoPath repoPath = item.getRepoPath();
        MutableItemInfo info = copyInfo(item.getInfo(), repoPath, originalInfo.getId());
        MutableItemInfo original = originalInfo.getId() < 0 ? null : copyInfo(originalInfo, repoPath, originalInfo.getId());
        MutableVfsItemImpl<?> mutable = open(info, original, originalProperties);
        mutable.setProperties(item.getProperties());
        requireSession().lock(repoPath).setWriteFsItem(mutable);
        return (MutableVfsItem<MutableItemInfo>) mutable;
    }

    private MutableVfsItemImpl<?> open(MutableItemInfo info, @Nullable ItemInfo original, @Nullable Properties properties) {
        if (info instanceof MutableFileInfo fileInfo) {
            return new MutableVfsFileImpl(fileInfo, original == null ? null : (MutableFileInfo) copyInfo(original,
                    original.getRepoPath(), original.getId()), properties, binaryService);
        }
        return new MutableVfsItemImpl<>(info, original == null ? null
                : copyInfo(original, original.getRepoPath(), original.getId()), properties);
    }

    /**
     * Sets the modification times (and, for a new item, the creation times) to now and the current user.
     */
    public void stamp(MutableItemInfo info, boolean created) {
        long now = System.currentTimeMillis();
        String user = currentUser();
        if (created) {
            info.setCreated(now);
            info.setCreatedBy(user);
        }
        info.setLastModified(now);
        info.setModifiedBy(user);
        if (info instanceof FileInfoImpl file) {
            file.setLastUpdated(now);
        } else if (info instanceof FolderInfoImpl folder) {
            folder.setLastUpdated(now);
        }
    }

    /**
     * Writes one item opened for writing: deletes it (with everything below it), or stores its row
     * (creating missing parent folders) and its properties; each change is appended to the node event log.
     */
    void write(MutableVfsItem<?> mutable) {
        MutableVfsItemImpl<?> item = (MutableVfsItemImpl<?>) mutable;
        RepoPath repoPath = item.getRepoPath();
        if (item.isDeleted()) {
            if (!item.isNew()) {
                nodesDao.deleteSubtree(repoPath);
                item.setId(-1);
                appendEvent(EventType.delete, repoPath);
            }
            return;
        }
        if (!repoPath.isRoot()) {
            ensureFolder(repoPath.getParent());
        }
        EventType event = item.isNew() ? EventType.create : EventType.update;
        if (item.isNew()) {
            item.setId(nodesDao.insert(item.getInfo()));
        } else {
            nodesDao.update(item.getId(), item.getInfo());
        }
        propertiesDao.setProperties(item.getId(), item.getProperties());
        appendEvent(event, repoPath);
    }

    /**
     * Deletes the items of the repository (its root too unless kept), each with its delete event, children
     * before their folders.
     *
     * @return the number of items deleted
     */
    public int deleteRepoItems(String repoKey, boolean keepRoot) {
        List<ItemInfo> items = nodesDao.getSubtree(InternalRepoPathFactory.repoRootPath(repoKey));
        int deleted = nodesDao.deleteRepoItems(repoKey, keepRoot);
        items.reversed().stream().map(ItemInfo::getRepoPath).filter(path -> !keepRoot || !path.isRoot())
                .forEach(path -> appendEvent(EventType.delete, path));
        return deleted;
    }

    private void appendEvent(EventType type, RepoPath repoPath) {
        eventsService.ifAvailable(events -> events.appendEvent(type, repoPath, EventLogHintManager.getHints(repoPath)));
    }

    private void ensureFolder(RepoPath folder) {
        if (folder.isRoot()) {
            nodesDao.createRootIfMissing(folder.getRepoKey(), currentUser());
            return;
        }
        ItemInfo stored = nodesDao.findItem(folder);
        if (stored != null) {
            if (!stored.isFolder()) {
                throw new StorageException("Cannot create " + folder + " as a folder: a file is stored there");
            }
            return;
        }
        ensureFolder(folder.getParent());
        FolderInfoImpl info = new FolderInfoImpl(RepoPathFactory.create(folder.getRepoKey(), folder.getPath() + "/"), -1);
        stamp(info, true);
        nodesDao.insert(info);
        appendEvent(EventType.create, info.getRepoPath());
    }

    /**
     * @return a changeable copy of the item information at the given path and node id
     */
    public static MutableItemInfo copyInfo(ItemInfo source, RepoPath repoPath, long id) {
        if (source.isFolder()) {
            FolderInfoImpl folder = new FolderInfoImpl(RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath() + "/"), id);
            copyTimes(source, folder);
            folder.setLastUpdated(source.getLastUpdated());
            return folder;
        }
        FileInfo sourceFile = (FileInfo) source;
        FileInfoImpl file = new FileInfoImpl(RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath()), id);
        copyTimes(source, file);
        file.setLastUpdated(source.getLastUpdated());
        file.setSize(sourceFile.getSize());
        FileAdditionalInfo checksums = new FileAdditionalInfo();
        for (org.talleto.checksum.ChecksumType type : org.talleto.checksum.ChecksumType.values()) {
            org.talleto.checksum.ChecksumInfo checksum = sourceFile.getChecksumsInfo().getChecksumInfo(type);
            if (checksum != null) {
                checksums.addChecksumInfo(checksum);
            }
        }
        file.setAdditionalInfo(checksums);
        return file;
    }

    private static void copyTimes(ItemInfo source, MutableItemInfo target) {
        target.setCreated(source.getCreated());
        target.setCreatedBy(source.getCreatedBy());
        target.setLastModified(source.getLastModified());
        target.setModifiedBy(source.getModifiedBy());
    }
}
