package org.talleto.throttling.lh.mode;

import java.time.Instant;

/**
 * Result of a mode update transition.
 * @param status   The outcome of the mode update operation.
 * @param revertAt The timestamp at which the mode reverts, or null if not applicable.
 */
public record ModeUpdateResult(ModeUpdateStatus status, Instant revertAt) {
    /**
     * Only UPDATED and EXTENDED count as a change; ALREADY_ACTIVE and UNCHANGED do not.
     */
    public boolean changed() {
        return status == ModeUpdateStatus.UPDATED || status == ModeUpdateStatus.EXTENDED;
    }
}
