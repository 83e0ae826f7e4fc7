package org.talleto.unifiedevent;

import jakarta.annotation.Nullable;

import java.util.List;

import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.repo.RepoConfigEventData;

/**
 * Emits the program's unified events (to the event consumers such as workers).
 */
public interface UnifiedEventService {

    /**
     * An event on an item: create, delete, move or copy.
     *
     * @param deleteContext the context of a delete, null otherwise
     * @param targetPath    the target of a move or copy, null otherwise
     */
    void sendStorageEvent(SupportedUnifiedEvents event, VfsItem<? extends ItemInfo> item,
            @Nullable DeleteContext deleteContext, @Nullable RepoPath targetPath);

    /**
     * An event on a property of an item.
     *
     * @param values the values set, null for a delete
     */
    void sendPropertyEvent(SupportedUnifiedEvents event, VfsItem<? extends ItemInfo> item, String key,
            @Nullable List<String> values);

    /**
     * An event on the configuration of a repository.
     */
    void sendRepoConfigEvent(SupportedUnifiedEvents event, RepoConfigEventData data, String repoKey);
}
