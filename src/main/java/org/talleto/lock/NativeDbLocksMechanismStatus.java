/*
 * Lists the native database lock states of a node; fromName returns null instead of throwing for a
 * null or unknown name.
 */
package org.talleto.lock;

public enum NativeDbLocksMechanismStatus {
    NOT_SUPPORTED,
    SUPPORTED_NOT_READY,
    READY_NOT_IN_USE,
    IN_USE;

    public static NativeDbLocksMechanismStatus fromName(String statusName) {
        if (statusName == null) {
            return null;
        }
        try {
            return valueOf(statusName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
