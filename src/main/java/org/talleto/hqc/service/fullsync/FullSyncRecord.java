/*
 * Pairs a saved-file record with its last event id, which is -1 when the one-argument save is
 * used.
 */
package org.talleto.hqc.service.fullsync;

public record FullSyncRecord(FullSyncFileRecord fullSyncFileRecord, long lastEventId) {
}
