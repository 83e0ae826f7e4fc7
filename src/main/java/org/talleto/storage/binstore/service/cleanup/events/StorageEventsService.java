package org.talleto.storage.binstore.service.cleanup.events;

/**
 * The storage events log under the name the GC services use: the same interface as
 * {@link org.talleto.sh.cleanup.events.StorageEventsService}. The storage events service implements this
 * interface, so it serves for both.
 */
public interface StorageEventsService extends org.talleto.sh.cleanup.events.StorageEventsService {
}
