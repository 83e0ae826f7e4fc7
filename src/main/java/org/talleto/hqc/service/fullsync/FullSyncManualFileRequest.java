/*
 * Immutable carrier of a repository key, a target repository and a path.
 */
package org.talleto.hqc.service.fullsync;

public record FullSyncManualFileRequest(String repoKey, String targetRepo, String path) {
}
