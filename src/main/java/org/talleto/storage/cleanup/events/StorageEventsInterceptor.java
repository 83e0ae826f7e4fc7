/*
 * After a file is deleted, records one delete event with the file's SHA-1, SHA-256 and size, then
 * asks the trigger service to schedule a GC run. Folders and files without a SHA-1 are skipped. A
 * runtime failure is only logged, so it does not fail the delete.
 */
package org.talleto.storage.cleanup.events;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.event.EventType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventsTriggerService;

/**
 * Appends a storage event for each deleted file, so that the events GC checks whether the file's binary
 * lost its last reference, and asks for a delayed run of the GC queue.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class StorageEventsInterceptor extends StorageInterceptorAdapter {

    /**
     * Held as the implementation class, not as an interface.
     */
    private final StorageEventsServiceImpl storageEvents;
    private final StorageEventsTriggerService triggerService;

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Only file items count, and a file without a SHA-1 leaves nothing to identify its binary
        // by.
        if (!(fsItem.getInfo() instanceof FileInfo file) || file.getChecksumsInfo().getSha1() == null) {
            return;
        }
        ChecksumsInfo checksums = file.getChecksumsInfo();
        try {
            // The event is appended before the trigger is scheduled, so the GC run it leads to can
            // find it; the timestamp is the time of this hook.
            storageEvents.appendEvents(List.of(new StorageEventInfo(0, System.currentTimeMillis(), EventType.delete,
                    checksums.getSha1(), checksums.getSha256(), file.getSize())));
            triggerService.scheduleTrigger();
        } catch (RuntimeException e) {
            // Both the append and the scheduling fall under this catch, so a failed schedule is
            // logged even though the event was recorded.
            log.warn("Could not record the deleted binary {} for garbage collection: {}", checksums.getSha1(),
                    e.getMessage());
        }
    }
}
