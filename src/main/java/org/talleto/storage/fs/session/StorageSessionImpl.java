package org.talleto.storage.fs.session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import jakarta.annotation.Nullable;

import org.talleto.repo.RepoPath;
import org.talleto.storage.StorageException;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.lock.SessionLockEntry;
import org.talleto.storage.tx.SessionResourceAdapter;

/**
 * A storage session: the write locks it took (one per path, held until the session ends), the item opened
 * for writing under each, and the resources bound to it. Saving writes the items in the order they were
 * opened.
 */
public class StorageSessionImpl implements StorageSession {

    private static final long LOCK_TIMEOUT_SECS = 120;

    private final Function<RepoPath, ReentrantLock> locks;
    private final Consumer<MutableVfsItem<?>> writer;
    private final Map<RepoPath, LockEntry> entries = new LinkedHashMap<>();
    private final Map<Class<?>, SessionResourceAdapter> resources = new LinkedHashMap<>();

    /**
     * @param locks  the lock of each path, shared by all sessions
     * @param writer writes (or deletes) one item
     */
    public StorageSessionImpl(Function<RepoPath, ReentrantLock> locks, Consumer<MutableVfsItem<?>> writer) {
        this.locks = locks;
        this.writer = writer;
    }

    @Override
    public void save() {
        for (LockEntry entry : new ArrayList<>(entries.values())) {
            entry.save();
        }
    }

    @Override
    @Nullable
    public SessionLockEntry getLockEntry(RepoPath repoPath) {
        return entries.get(repoPath);
    }

    /**
     * @return the session's entry of the path, taking the path's write lock on first use
     */
    public LockEntry lock(RepoPath repoPath) {
        LockEntry entry = entries.get(repoPath);
        if (entry == null) {
            ReentrantLock lock = locks.apply(repoPath);
            try {
                if (!lock.tryLock(LOCK_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    throw new StorageException("Timed out waiting for the write lock of " + repoPath);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new StorageException("Interrupted waiting for the write lock of " + repoPath, e);
            }
            entry = new LockEntry(lock);
            entries.put(repoPath, entry);
        }
        return entry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends SessionResourceAdapter> T getOrCreateResource(Class<T> resourceClass) {
        return (T) resources.computeIfAbsent(resourceClass, type -> {
            try {
                return resourceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create session resource " + resourceClass.getName(), e);
            }
        });
    }

    /**
     * Ends the session: releases its locks and tells its resources how the transaction ended.
     */
    public void end(boolean commit) {
        entries.values().forEach(entry -> entry.lock.unlock());
        entries.clear();
        List<SessionResourceAdapter> ended = new ArrayList<>(resources.values());
        resources.clear();
        ended.forEach(resource -> resource.afterConnectionReleased(commit));
    }

    /**
     * The session's lock on one path and the item opened for writing under it.
     */
    public class LockEntry implements SessionLockEntry {
        private final ReentrantLock lock;
        private MutableVfsItem<?> writeItem;

        LockEntry(ReentrantLock lock) {
            this.lock = lock;
        }

        @Nullable
        public MutableVfsItem<?> getWriteFsItem() {
            return writeItem;
        }

        @Override
        public void save() {
            if (writeItem != null) {
                writer.accept(writeItem);
            }
        }

        @Override
        public void setWriteFsItem(@Nullable MutableVfsItem<?> writeFsItem) {
            this.writeItem = writeFsItem;
        }
    }
}
