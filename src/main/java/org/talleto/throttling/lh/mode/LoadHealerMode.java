/*
 * Maps mode text to modes case-insensitively: each mode's lower-case name, plus "enabled" for
 * PROACTIVE; any other string falls back to REACTIVE.
 */
package org.talleto.throttling.lh.mode;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;

public enum LoadHealerMode {
    PROACTIVE,
    REACTIVE,
    SIMULATION;

    private static final Map<String, LoadHealerMode> MODE_MAP = new HashMap<>();

    static {
        for (LoadHealerMode mode : values()) {
            MODE_MAP.put(mode.name().toLowerCase(), mode);
        }
        MODE_MAP.put("enabled", PROACTIVE);
    }

    public static LoadHealerMode fromString(@Nonnull String mode) {
        return MODE_MAP.getOrDefault(mode.toLowerCase(), REACTIVE);
    }
}
