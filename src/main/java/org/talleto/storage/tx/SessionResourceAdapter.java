package org.talleto.storage.tx;

/**
 * A resource bound to a storage session; the session calls it when its transaction ends.
 * Subclasses override only what they need.
 */
public abstract class SessionResourceAdapter {

    /**
     * Called after the session's database connection is released.
     *
     * @param commit true when the transaction committed, false on rollback
     */
    public void afterConnectionReleased(boolean commit) {
    }
}
