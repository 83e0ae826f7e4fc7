/*
 * Immutable record of a saved file: its path, the key of the repository that holds it, and a
 * millisecond timestamp.
 */
package org.talleto.hqc.service.fullsync;

public record FullSyncFileRecord(String path, String repoKey, long timestamp) {
}
