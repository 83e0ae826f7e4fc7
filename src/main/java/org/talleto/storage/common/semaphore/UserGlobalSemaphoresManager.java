package org.talleto.storage.common.semaphore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits concurrent work globally and per user: a caller needs one permit of its user's semaphore
 * (a share of the global limit) and one of the global semaphore.
 */
public class UserGlobalSemaphoresManager {

    private static final Logger log = LoggerFactory.getLogger(UserGlobalSemaphoresManager.class);

    private final Semaphore globalSemaphore;
    private final int userPermits;
    private final long pendingTimeoutMillis;
    private final String name;
    private final Map<String, Semaphore> userSemaphores = new ConcurrentHashMap<>();

    /**
     * @param globalLimit          permits shared by all users
     * @param userLimitPercent     the share of the global permits one user may hold, in percent (at
     *                             least one permit)
     * @param pendingTimeoutMillis how long a caller waits for permits
     * @param name                 a name for the logs
     */
    public UserGlobalSemaphoresManager(int globalLimit, int userLimitPercent, long pendingTimeoutMillis, String name) {
        int global = Math.max(1, globalLimit);
        this.globalSemaphore = new Semaphore(global, true);
        this.userPermits = Math.max(1, (int) ((long) global * Math.max(0, userLimitPercent) / 100));
        this.pendingTimeoutMillis = Math.max(0, pendingTimeoutMillis);
        this.name = name;
    }

    /**
     * Waits up to the pending timeout for a permit of the user and a global one.
     *
     * @return the permits, to be closed when the work ends; null when they were not had in time
     */
    @Nullable
    public PermitsHolder tryAcquire(String user) throws InterruptedException {
        String userKey = user == null ? "" : user;
        Semaphore userSemaphore = userSemaphores.computeIfAbsent(userKey, k -> new Semaphore(userPermits, true));
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(pendingTimeoutMillis);
        if (!userSemaphore.tryAcquire(pendingTimeoutMillis, TimeUnit.MILLISECONDS)) {
            log.debug("{}: no permit left for user '{}'", name, userKey);
            return null;
        }
        long remaining = Math.max(0, deadline - System.nanoTime());
        boolean global;
        try {
            global = globalSemaphore.tryAcquire(remaining, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            userSemaphore.release();
            throw e;
        }
        if (!global) {
            userSemaphore.release();
            log.debug("{}: no global permit left", name);
            return null;
        }
        return new PermitsHolder(userSemaphore, globalSemaphore);
    }

    /**
     * The permits of one caller; closing releases them (once).
     */
    public static class PermitsHolder implements AutoCloseable {

        private final Semaphore userSemaphore;
        private final Semaphore globalSemaphore;
        private boolean released;

        PermitsHolder(Semaphore userSemaphore, Semaphore globalSemaphore) {
            this.userSemaphore = userSemaphore;
            this.globalSemaphore = globalSemaphore;
        }

        @Override
        public synchronized void close() {
            if (!released) {
                released = true;
                globalSemaphore.release();
                userSemaphore.release();
            }
        }
    }
}
