package org.talleto.storage.fs.session;

import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.lock.SessionLockEntry;
import org.talleto.storage.tx.SessionResourceAdapter;

/**
 * The unit of work of storage writes on one thread: the locks it holds, the items it changed and
 * the resources bound to its transaction.
 */
public interface StorageSession {

    /**
     * Writes every pending change of the session.
     */
    void save();

    /**
     * @return the session's lock entry of the path, null when the session holds no lock on it
     */
    SessionLockEntry getLockEntry(RepoPath repoPath);

    /**
     * @return the session's resource of that class, created with its no-argument constructor on
     * first use
     */
    <T extends SessionResourceAdapter> T getOrCreateResource(Class<T> resourceClass);
}
