// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.concurrency;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A family of locks keyed by K: a caller locks the key it works on, so that callers on the same key
 * (in this process or, for shared implementations, on other servers) do not run at the same time.
 */
public abstract class ConflictsGuard<K> {

    /**
     * The lock of one key.
     */
    public abstract ConflictGuard getLock(K key);

    /**
     * Waits up to the timeout for the key's lock; true when it was acquired.
     */
    public abstract boolean tryToLock(K key, long timeout, TimeUnit timeUnit) throws InterruptedException;

    public abstract void unlock(K key);

    /**
     * Releases the key's lock whoever holds it.
     */
    public abstract void forceUnlock(K key);

    public abstract boolean isLocked(K key);

    /**
     * The number of keys locked through this guard.
     */
    public abstract int size();

    /**
     * The keys locked through this guard.
     */
    public abstract Set<K> keySet();
}
