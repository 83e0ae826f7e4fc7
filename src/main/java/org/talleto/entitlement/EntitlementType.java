package org.talleto.entitlement;

/**
 * Features that the installed licence may grant.
 */
public enum EntitlementType {
    JFRT,
    CLEANUP_POLICY,
    COLD_STORAGE,
    LIVE_LOGS,
    EDGE,
    EDGE_MIXED,
    RELEASE_BUNDLES_READ,
    RELEASE_BUNDLES_WRITE_MIX,
    BINARY_PROVIDER_DOWNLOAD_REDIRECT_MIX,
    AI_CATALOG
}
