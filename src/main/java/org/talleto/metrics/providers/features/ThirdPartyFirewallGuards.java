/*
 * Reports how two request guard services are configured, as one call-home group with a child group
 * per guard. Each child records the guard's mode name and a vendor list derived from its trigger
 * substrings and header names. The offline guard also reports how many repositories it has taken
 * offline. A null config gives a null mode and an empty vendor list, but the child group is still
 * added. vendorLabel produces the labels by splitting each value into tokens and mapping it to
 * socket, endor or other.
 */
package org.talleto.metrics.providers.features;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.callhome.FeatureGroup;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.request.guard.InboundRequestGuardService;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;
import org.talleto.service.RemoteRepoOfflineGuardService;
import org.springframework.stereotype.Component;

/**
 * Aggregates third-party firewall guard configurations under a single namespace.
 */
@Component
public class ThirdPartyFirewallGuards implements CallHomeFeature {

    private static final String VENDOR_SOCKET = "socket";
    private static final String VENDOR_ENDOR = "endor";
    private static final String VENDOR_OTHER = "other";

    private final RemoteRepoOfflineGuardService remoteRepoOfflineGuardService;
    private final InboundRequestGuardService inboundRequestGuardService;

    public ThirdPartyFirewallGuards(RemoteRepoOfflineGuardService remoteRepoOfflineGuardService,
                                    InboundRequestGuardService inboundRequestGuardService) {
        this.remoteRepoOfflineGuardService = remoteRepoOfflineGuardService;
        this.inboundRequestGuardService = inboundRequestGuardService;
    }

    @Override
    public FeatureGroup getFeature() {
        FeatureGroup g = new FeatureGroup("third_party_firewall_guards");

        g.addFeature(buildRemoteRepoOfflineGuardGroup());
        g.addFeature(buildInboundRequestGuardGroup());

        return g;
    }

    private FeatureGroup buildRemoteRepoOfflineGuardGroup() {
        final RemoteRepoOfflineTriggersConfig cfg =
                remoteRepoOfflineGuardService.getRemoteRepoOfflineGuardTriggersConfig();

        FeatureGroup g = new FeatureGroup("remote_repo_offline_guard");

        // Each config access is null-checked separately, so a missing config still produces the
        // group with empty values.
        g.addFeatureAttribute("mode", cfg != null ? cfg.getModeName() : null);
        g.addFeatureAttribute("vendors", deriveVendors(
                cfg != null ? cfg.getUrlSubstrings() : null,
                cfg != null ? cfg.getHeaderNames() : null
        ));
        // Read from the service directly, so the count is reported even when there is no config.
        g.addFeatureAttribute("offlined_repos_count", remoteRepoOfflineGuardService.getOfflinedRepoCount());

        return g;
    }

    private FeatureGroup buildInboundRequestGuardGroup() {
        final InboundRequestGuardTriggersConfig cfg =
                inboundRequestGuardService.getInboundRequestGuardTriggersConfig();

        FeatureGroup g = new FeatureGroup("inbound_request_guard");

        g.addFeatureAttribute("mode", cfg != null ? cfg.getModeName() : null);
        // This guard matches user-agent substrings where the offline guard uses URL substrings;
        // both go through the same vendor derivation.
        g.addFeatureAttribute("vendors", deriveVendors(
                cfg != null ? cfg.getUserAgentSubstrings() : null,
                cfg != null ? cfg.getHeaderNames() : null
        ));
        return g;
    }

    private static List<String> deriveVendors(Collection<String> urlOrUaSubstrings,
                                             Collection<String> headerNames) {
        // Keeps insertion order and drops duplicates: a substring and a header that both match
        // socket, plus one unknown value, give [socket, other].
        Set<String> out = new LinkedHashSet<>();
        addVendors(out, urlOrUaSubstrings);
        addVendors(out, headerNames);

        // Returns an immutable list in both cases.
        return out.isEmpty() ? Collections.emptyList() : List.copyOf(out);
    }

    private static void addVendors(Set<String> out, Collection<String> values) {
        // A null collection adds nothing, which covers the missing-config case.
        if (values == null) {
            return;
        }
        for (String v : values) {
            String label = vendorLabel(v);
            if (label != null) {
                out.add(label);
            }
        }
    }

    /**
     * Best-effort vendor inference.
     * Returns null for blank values, a normalized label when we can infer one, otherwise 'other'.
     */
    private static String vendorLabel(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String s = value.toLowerCase(Locale.ROOT);
        // Split on non-alphanumeric characters so tokens like "sdk.socket.dev" match but "bsocket" does not
        String[] tokens = s.split("[^a-z0-9]+");

        // The first matching token decides: "x.endor.socket" splits into x, endor and socket, so
        // it yields endor. Matching by prefix means a token such as socketio also counts as
        // socket.
        for (String t : tokens) {
            if (t.startsWith("socket")) {
                return VENDOR_SOCKET;
            }
            if (t.startsWith("endor")) {
                return VENDOR_ENDOR;
            }
        }
        // Any non-blank value without a matching token becomes other, so several unknown values
        // collapse into a single other entry.
        return VENDOR_OTHER;
    }
}
