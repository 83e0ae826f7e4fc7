package org.talleto.throttling.lh.mode;

/**
 * Outcome of a mode update transition.
 */
public enum ModeUpdateStatus {
    /**
     * ModeUpdateResult.changed() treats UPDATED and EXTENDED as changes.
     */
    UPDATED,
    ALREADY_ACTIVE,
    EXTENDED,
    UNCHANGED
}
