/*
 * Stored mode record holding a mode name and an expiry in epoch milliseconds; it counts as expired
 * when that value is zero or less or the current instant has reached it.
 */
package org.talleto.throttling.lh.mode;

import java.time.Instant;

public record LoadHealerModeConfig(
        String currentMode,
        long expiresAtMs
) {
    public static LoadHealerModeConfig of(String currentMode, Instant expiresAt) {
        return new LoadHealerModeConfig(currentMode, expiresAt.toEpochMilli());
    }

    public boolean isExpired() {
        return expiresAtMs <= 0 || !Instant.now().isBefore(expiresAt());
    }

    public Instant expiresAt() {
        return Instant.ofEpochMilli(expiresAtMs);
    }
}
