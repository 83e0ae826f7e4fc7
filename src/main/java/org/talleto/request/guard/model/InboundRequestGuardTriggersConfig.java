package org.talleto.request.guard.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Persisted configuration for inbound request guard triggers.
 */
@Data
@NoArgsConstructor
public class InboundRequestGuardTriggersConfig {

    /**
     * Defines how the matched triggers affect an inbound request:
     * <ul>
     *   <li>{@link #PFW3_OFF}: skip the inbound request guard check entirely.</li>
     *   <li>{@link #PFW3_PROBE}: log matched inbound requests but never reject.</li>
     *   <li>{@link #PFW3_ACTIVE}: reject matched requests.</li>
     * </ul>
     */
    public enum Mode {
        /**
         * Makes shouldBlock() return false before any matching, so nothing is logged either.
         */
        PFW3_OFF,
        PFW3_PROBE,
        PFW3_ACTIVE
    }

    /**
     * Immutable; the headerNames field copies it into a HashSet so each instance can change its
     * own set.
     */
    public static final Set<String> DEFAULT_HEADER_NAMES = Set.of("x-socket-request-id");

    /**
     * Read-only convenience: returns {@code mode.name()} (or {@code null} when mode is {@code null}).
     */
    public String getModeName() {
        return mode != null ? mode.name() : null;
    }

    /**
     * Default for a new instance; when nothing is stored, reloadTriggersFromDb() replaces it with
     * the mode from the system constants.
     */
    private Mode mode = Mode.PFW3_PROBE;

    /**
     * Header names to match case-insensitively. A request matches when any of these header names
     * is present on the inbound request (regardless of value).
     *
     * <p>{@link #DEFAULT_HEADER_NAMES} is the declared default.
     */
    private Set<String> headerNames = new HashSet<>(DEFAULT_HEADER_NAMES);

    /**
     * User-Agent substrings to match case-insensitively. A request matches when its User-Agent header
     * contains any of these substrings.
     *
     * <p>Empty by default.
     */
    private Set<String> userAgentSubstrings = new HashSet<>();

    /**
     * Client IP addresses or CIDR ranges (IPv4 or IPv6). A request matches when its resolved client IP is contained in any of
     * these entries, using {@link org.springframework.security.web.util.matcher.IpAddressMatcher} semantics.
     *
     * <p>Empty by default.
     */
    private Set<String> ipAddresses = new HashSet<>();
}
