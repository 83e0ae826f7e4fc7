package org.talleto.storage.fs.session;

import jakarta.annotation.Nullable;

/**
 * Holds the storage session of the current thread.
 */
public final class StorageSessionHolder {

    private static final ThreadLocal<StorageSession> SESSION = new ThreadLocal<>();

    private StorageSessionHolder() {
    }

    /**
     * @return the session bound to the current thread, null when there is none
     */
    @Nullable
    public static StorageSession getSession() {
        return SESSION.get();
    }

    /**
     * Binds the session to the current thread (null unbinds).
     */
    public static void setSession(@Nullable StorageSession session) {
        if (session == null) {
            SESSION.remove();
        } else {
            SESSION.set(session);
        }
    }
}
