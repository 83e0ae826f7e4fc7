/*
 * Each send method builds an ordered data map and wraps it, with the event type and repository
 * key, in a UnifiedEvent that publish logs at debug and passes to the Spring publisher. Storage
 * and property events start from the item fields of itemData and add their own keys; repository
 * config events carry just the payload under one key. Spring delivers on the caller's thread
 * unless its multicaster is set up otherwise, so a listener's exception then reaches the sender.
 */
package org.talleto.unifiedevent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData;

/**
 * Hands the unified events out in-process: the consumers (workers, the event bus) are other
 * servers that this installation does not run, so each event is published to the beans of the
 * application context that listen for {@link UnifiedEvent}.
 */
@Slf4j
@Service
public class UnifiedEventServiceImpl implements UnifiedEventService {

    private final ApplicationEventPublisher publisher;

    public UnifiedEventServiceImpl(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void sendStorageEvent(SupportedUnifiedEvents event, VfsItem<? extends ItemInfo> item,
            DeleteContext deleteContext, RepoPath targetPath) {
        // A fresh map per call, so keys added here never show up in another event.
        Map<String, Object> data = itemData(item);
        // Move and copy add their target; a delete adds whether it is part of a move.
        if (targetPath != null) {
            data.put("targetRepoKey", targetPath.getRepoKey());
            data.put("targetPath", targetPath.getPath());
        }
        if (deleteContext != null) {
            data.put("triggeredByMove", deleteContext.isTriggeredByMove());
        }
        publish(new UnifiedEvent(event, item.getRepoKey(), data));
    }

    @Override
    public void sendPropertyEvent(SupportedUnifiedEvents event, VfsItem<? extends ItemInfo> item, String key,
            List<String> values) {
        Map<String, Object> data = itemData(item);
        data.put("property", key);
        // The list is put as given, so a property delete carries a null value under this key.
        data.put("values", values);
        publish(new UnifiedEvent(event, item.getRepoKey(), data));
    }

    @Override
    public void sendRepoConfigEvent(SupportedUnifiedEvents event, RepoConfigEventData data, String repoKey) {
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("repoConfig", data);
        publish(new UnifiedEvent(event, repoKey, eventData));
    }

    private static Map<String, Object> itemData(VfsItem<? extends ItemInfo> item) {
        // Insertion order is kept, so the data reads path, name, folder, then file fields, in the
        // debug log and for listeners.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", item.getPath());
        data.put("name", item.getName());
        data.put("folder", item.isFolder());
        // Only files add size and sha256; a folder's data stops at the folder flag.
        if (item.getInfo() instanceof FileInfo file) {
            data.put("size", file.getSize());
            data.put("sha256", file.getSha2());
        }
        return data;
    }

    private void publish(UnifiedEvent event) {
        log.debug("Unified event {} of '{}': {}", event.type(), event.repoKey(), event.data());
        publisher.publishEvent(event);
    }
}
