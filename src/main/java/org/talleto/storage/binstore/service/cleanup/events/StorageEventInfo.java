package org.talleto.storage.binstore.service.cleanup.events;

import org.talleto.event.EventType;

/**
 * A row of the storage events table: a hint that a binary (SHA-1, SHA-256, size in bytes) may have lost its
 * last reference, for the event-based binary garbage collector.
 */
public record StorageEventInfo(long eventId, long timestamp, EventType type, String sha1, String sha256, long size) {
}
