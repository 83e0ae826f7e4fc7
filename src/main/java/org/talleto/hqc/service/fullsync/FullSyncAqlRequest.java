/*
 * Immutable carrier that groups a local key, a remote URL and a query string.
 */
package org.talleto.hqc.service.fullsync;

public record FullSyncAqlRequest(String localKey, String remoteUrl, String query) {
}
