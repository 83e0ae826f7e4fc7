package org.talleto.request.guard;

import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.aol.AolService;
import org.talleto.common.ConstantValues;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig.Mode;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.util.HttpUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link InboundRequestGuardService}.
 *
 * <p>Stores the active triggers in an {@link AtomicReference} to a snapshot so
 * {@link #shouldBlock} can be evaluated lock-free on the request hot path.
 */
@Service
@Slf4j
public class InboundRequestGuardServiceImpl implements InboundRequestGuardService {

    private static final String USER_AGENT_HEADER = "User-Agent";

    private ConfigsService configsService;
    private AddonsManager addonsManager;
    private AolService aolService;

    // Snapshot of the active triggers. Setters atomically swap in a freshly-built normalized
    // config (lowercased headerNames / userAgentSubstrings for case-insensitive matching;
    // ipAddresses trimmed and validated).
    private final AtomicReference<InboundRequestGuardTriggersConfig> triggers =
            new AtomicReference<>(new InboundRequestGuardTriggersConfig());

    // Triggers and their IP rules, pre-parsed at update time so shouldBlock() doesn't re-parse CIDR literals on
    // every request, published together so one check never mixes two configurations.
    private final AtomicReference<Snapshot> snapshot =
            new AtomicReference<>(new Snapshot(triggers.get(), List.of()));

    @Override
    public void onContextCreated() {
        reloadTriggersFromDb();
        logStartupMode();
    }

    private void logStartupMode() {
        log.info("Inbound request guard initialized: mode={}", triggers.get().getMode());
    }

    @Override
    public InboundRequestGuardTriggersConfig getInboundRequestGuardTriggersConfig() {
        return triggers.get();
    }

    @Override
    public void updateTriggers(InboundRequestGuardTriggersConfig newTriggers) {
        // A null argument resets to defaults: the default header name, no substrings, no IPs, mode
        // PFW3_PROBE.
        InboundRequestGuardTriggersConfig normalized = normalize(newTriggers != null
                ? newTriggers
                : new InboundRequestGuardTriggersConfig());
        // Persisted before being published. An invalid IP entry has already thrown in normalize(),
        // so nothing is stored, and if the store call throws, the in-memory snapshot keeps the
        // previous triggers.
        configsService.addOrUpdateConfig(ConfigsServiceKey.INBOUND_REQUEST_GUARD_TRIGGERS, normalized, System.currentTimeMillis());

        applyNormalized(normalized);
        log.debug("Updated inbound request guard triggers: mode={} headerNames={} userAgentSubstrings={} ipAddresses={}",
                normalized.getMode(),
                normalized.getHeaderNames(),
                normalized.getUserAgentSubstrings(),
                normalized.getIpAddresses());
        // Runs only after the local snapshot is swapped, so this node already enforces the new
        // triggers when the others are told.
        propagateTriggersChangeIfNeeded();
    }

    @Override
    public void reloadTriggersFromDb() {
        InboundRequestGuardTriggersConfig fromDb = configsService.getConfig(ConfigsServiceKey.INBOUND_REQUEST_GUARD_TRIGGERS, InboundRequestGuardTriggersConfig.class);
        InboundRequestGuardTriggersConfig normalized;
        if (fromDb != null) {
            normalized = normalize(fromDb);
        } else {
            // Nothing stored yet: use defaults with the mode taken from the system constants.
            normalized = normalize(new InboundRequestGuardTriggersConfig());
            // Set after normalize() because a fresh config carries PFW3_PROBE as its mode; when
            // nothing is stored, the system constant decides the mode instead.
            normalized.setMode(defaultModeFromConstant());
        }

        applyNormalized(normalized);
        log.debug("Loaded inbound request guard triggers from DB: mode={} headerNames={} userAgentSubstrings={} ipAddresses={}",
                normalized.getMode(),
                normalized.getHeaderNames(),
                normalized.getUserAgentSubstrings(),
                normalized.getIpAddresses());
    }

    @Override
    public boolean shouldBlock(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        Snapshot active = snapshot.get();
        InboundRequestGuardTriggersConfig current = active.config();
        Mode mode = effectiveMode(current);
        if (mode == Mode.PFW3_OFF) {
            return false;
        }

        // Already lowercased by normalize(), so only the request side needs lowercasing.
        Set<String> lowerHeaders = current.getHeaderNames();
        Set<String> lowerUaSubs = current.getUserAgentSubstrings();
        // Taken from the same snapshot as the triggers, so the whole check uses one rule list even
        // if an update swaps the snapshot meanwhile.
        List<IpRule> currentIpRules = active.ipRules();
        // No triggers configured: skip header enumeration and client IP resolution.
        if (lowerHeaders.isEmpty() && lowerUaSubs.isEmpty() && currentIpRules.isEmpty()) {
            return false;
        }

        // Stop at the first header name present on the request that is a configured trigger.
        String matchedHeader = findMatchingHeader(request, lowerHeaders);

        // Match on a User-Agent substring rather than the full value, since the full value varies.
        String matchedUaSubstring = findMatchingUserAgentSubstring(request, lowerUaSubs);

        // Check the resolved client IP against the configured IP / CIDR rules.
        String matchedIpPattern = findMatchingIp(request, currentIpRules);

        // All three lookups always run, so a probe log shows every trigger type that matched, not
        // just the first.
        if (matchedHeader == null && matchedUaSubstring == null && matchedIpPattern == null) {
            return false;
        }

        // Probe mode logs at warn level but still lets the request through.
        if (mode == Mode.PFW3_PROBE) {
            log.warn("[probe] Inbound request (h='{}' ua='{}' ipMatch='{}' uri='{}').",
                    matchedHeader, matchedUaSubstring, matchedIpPattern, request.getRequestURI());
            return false;
        }

        log.debug("Inbound request blocked (headerMatch='{}' userAgentSubstringMatch='{}' ipMatch='{}' uri='{}' userAgent='{}').",
                matchedHeader, matchedUaSubstring, matchedIpPattern, request.getRequestURI(), request.getHeader(USER_AGENT_HEADER));
        return true;
    }

    private String findMatchingHeader(HttpServletRequest request, Set<String> lowerHeaderNames) {
        if (lowerHeaderNames.isEmpty()) {
            return null;
        }
        Enumeration<String> names = request.getHeaderNames();
        if (names == null) {
            return null;
        }
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Returns the name in the request's own casing, for logging.
            if (StringUtils.isNotBlank(name) && lowerHeaderNames.contains(name.toLowerCase(Locale.ROOT))) {
                return name;
            }
        }
        return null;
    }

    private String findMatchingUserAgentSubstring(HttpServletRequest request, Set<String> lowerSubstrings) {
        if (lowerSubstrings.isEmpty()) {
            return null;
        }
        String userAgent = request.getHeader(USER_AGENT_HEADER);
        if (StringUtils.isBlank(userAgent)) {
            return null;
        }
        String lower = userAgent.toLowerCase(Locale.ROOT);
        for (String sub : lowerSubstrings) {
            // HashSet order is unspecified, so when several substrings match, which one is
            // reported can vary.
            if (lower.contains(sub)) {
                return sub;
            }
        }
        return null;
    }

    // Resolves the client IP via HttpUtils.getRemoteClientAddress and returns the first matching configured entry.
    private String findMatchingIp(HttpServletRequest request, List<IpRule> rules) {
        if (rules.isEmpty()) {
            return null;
        }
        String clientIp;
        try {
            clientIp = HttpUtils.getRemoteClientAddress(request);
        } catch (URISyntaxException e) {
            log.debug("Failed to resolve client IP for inbound guard check", e);
            return null;
        }
        if (StringUtils.isBlank(clientIp)) {
            return null;
        }
        for (IpRule rule : rules) {
            if (rule.matcher().matches(clientIp)) {
                return rule.pattern();
            }
        }
        return null;
    }

    private Mode effectiveMode(InboundRequestGuardTriggersConfig cfg) {
        if (cfg.getMode() != null) {
            return cfg.getMode();
        }
        return defaultModeFromConstant();
    }

    private Mode defaultModeFromConstant() {
        String cv = selectModeConstant();
        if (StringUtils.isBlank(cv)) {
            // An unset constant defaults to probe, which logs matches but never blocks.
            return Mode.PFW3_PROBE;
        }
        try {
            // Accepts any case and surrounding spaces, e.g. " pfw3_active " becomes PFW3_ACTIVE.
            return Mode.valueOf(cv.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Invalid value '{}' — falling back to PFW3_PROBE.", cv);
            return Mode.PFW3_PROBE;
        }
    }

    private String selectModeConstant() {
        // Without an AolService the self-hosted constant is used.
        boolean saas = aolService != null && aolService.isAol();
        return saas
                ? ConstantValues.unsupported3pfwSaasDownstreamBlockedMode.getString()
                : ConstantValues.unsupported3pfwShDownstreamBlockedMode.getString();
    }

    /**
     * Atomically publish a freshly-built snapshot. Must only be called with a {@link InboundRequestGuardTriggersConfig}
     * produced by {@link #normalize}; since {@code triggers} is a private field, the
     * normalize-on-input invariant is enforced at every call site.
     */
    private void applyNormalized(InboundRequestGuardTriggersConfig normalized) {
        List<IpRule> rules = parseIpRules(normalized.getIpAddresses());
        snapshot.set(new Snapshot(normalized, rules));
        triggers.set(normalized);
    }

    private static List<IpRule> parseIpRules(Set<String> ipAddresses) {
        if (ipAddresses == null || ipAddresses.isEmpty()) {
            return List.of();
        }
        List<IpRule> rules = new ArrayList<>(ipAddresses.size());
        for (String entry : ipAddresses) {
            // normalize() already validated the entry, so the constructor cannot throw here.
            rules.add(new IpRule(entry, new IpAddressMatcher(entry)));
        }
        // Immutable, so a request still holding the previous list never sees it change.
        return List.copyOf(rules);
    }

    /**
     * Builds a normalized copy: lowercases header names and User-Agent substrings, trims and validates ipAddresses.
     */
    private static InboundRequestGuardTriggersConfig normalize(InboundRequestGuardTriggersConfig source) {
        InboundRequestGuardTriggersConfig out = new InboundRequestGuardTriggersConfig();
        // Mode is copied as is, including null; effectiveMode() resolves a null mode on each
        // request.
        out.setMode(source.getMode());
        out.setHeaderNames(lowercased(source.getHeaderNames()));
        out.setUserAgentSubstrings(lowercased(source.getUserAgentSubstrings()));
        out.setIpAddresses(validatedIpAddresses(source.getIpAddresses()));
        return out;
    }

    private static Set<String> lowercased(Set<String> source) {
        if (source == null || source.isEmpty()) {
            // Always returns a non-null set, because shouldBlock() calls isEmpty() on these sets
            // without a null check.
            return new HashSet<>();
        }
        Set<String> out = new HashSet<>(source.size());
        for (String s : source) {
            if (StringUtils.isNotBlank(s)) {
                // Blank entries are dropped, e.g. {"X-Foo", " "} becomes {"x-foo"}. Entries are
                // not trimmed, so surrounding spaces stay part of the match.
                out.add(s.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * Trim and validate each configured IP address or CIDR, throwing an {@link IllegalArgumentException} otherwise.
     */
    private static Set<String> validatedIpAddresses(Set<String> source) {
        if (source == null || source.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> out = new HashSet<>(source.size());
        for (String s : source) {
            if (StringUtils.isBlank(s)) {
                continue;
            }
            String trimmed = s.trim();
            try {
                // validation only.
                new IpAddressMatcher(trimmed);
            } catch (IllegalArgumentException e) {
                // One bad entry rejects the whole config rather than being skipped.
                throw new IllegalArgumentException("Invalid IP address or CIDR range in inbound guard config: '" + trimmed + "'", e);
            }
            out.add(trimmed);
        }
        return out;
    }

    /**
     * Notifies the other HA nodes of the change when HA is enabled.
     */
    private void propagateTriggersChangeIfNeeded() {
        // Without an addons manager there is no propagation.
        if (addonsManager == null) {
            return;
        }
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        if (haAddon.isHaEnabled()) {
            haAddon.propagateInboundRequestGuardTriggersChange();
        }
    }

    /**
     * Test-only seam: replace the active triggers with raw input that callers
     * have NOT necessarily normalized first. Routes through {@link #normalize} so the
     * {@link #applyNormalized} invariant (snapshot is always normalized) holds here too.
     */
    @VisibleForTesting
    void setTriggersForTest(InboundRequestGuardTriggersConfig newTriggers) {
        applyNormalized(normalize(newTriggers != null ? newTriggers : new InboundRequestGuardTriggersConfig()));
    }

    @Autowired
    public void setConfigsService(ConfigsService configsService) {
        this.configsService = configsService;
    }

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Autowired
    public void setAolService(AolService aolService) {
        this.aolService = aolService;
    }

    /**
     * Pre-parsed inbound IP rule used by {@link InboundRequestGuardServiceImpl#shouldBlock}.
     * The original config value is preserved so match logs show the entry as configured (single IP or cidr range).
     */
    private record IpRule(String pattern, IpAddressMatcher matcher) {
    }

    private record Snapshot(InboundRequestGuardTriggersConfig config, List<IpRule> ipRules) {
    }
}
