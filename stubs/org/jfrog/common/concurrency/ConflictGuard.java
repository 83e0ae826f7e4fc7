// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.concurrency;

import java.util.concurrent.TimeUnit;

/**
 * One lock of a {@link ConflictsGuard}, bound to its key.
 */
public interface ConflictGuard {

    /**
     * Waits up to the timeout for the lock; true when it was acquired.
     */
    boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock();

    /**
     * Releases the lock whoever holds it.
     */
    void forceUnlock();

    boolean isLocked();
}
