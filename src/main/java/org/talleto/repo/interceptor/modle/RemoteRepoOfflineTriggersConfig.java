/*
 * Lombok data holder for remote-repository offline trigger settings: a mode, URL substrings,
 * header names, whitelisted repository keys and an initial timestamp.
 */
package org.talleto.repo.interceptor.modle;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class RemoteRepoOfflineTriggersConfig {

    public enum Mode {
        PFW3_OFF,
        PFW3_PROBE,
        PFW3_NEW,
        PFW3_ALL
    }

    /**
     * Set.of gives an immutable set that rejects nulls and duplicate entries.
     */
    public static final Set<String> DEFAULT_HEADER_NAMES = Set.of(
            "x-socket-decision",
            "x-socket-request-id",
            "x-socket-block-reason",
            "x-socket-warn-reason",
            "x-socket-monitor-reason",
            "x-socket-unscanned"
    );

    public static final Set<String> DEFAULT_URL_SUBSTRINGS = Set.of(
            "firewall.socket.dev",
            "endorlabs.com"
    );

    private Mode mode = Mode.PFW3_PROBE;

    /**
     * Copying the default into a HashSet keeps the field mutable, since adding to the Set.of
     * default directly would throw.
     */
    private Set<String> urlSubstrings = new HashSet<>(DEFAULT_URL_SUBSTRINGS);

    private Set<String> headerNames = new HashSet<>(DEFAULT_HEADER_NAMES);

    private Set<String> whitelistedRepoKeys = new HashSet<>();

    /** Epoch millis of the first init. */
    private Long initEpochMillis;
    
    /**
     * Returns null instead of throwing when the mode has been set to null.
     */
    public String getModeName() {
        return mode != null ? mode.name() : null;
    }
}
