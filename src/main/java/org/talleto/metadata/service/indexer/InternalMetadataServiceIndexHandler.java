package org.talleto.metadata.service.indexer;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Map;

import org.talleto.async.Async;
import org.talleto.fs.ItemInfo;
import org.talleto.metadata.service.MetadataEventService;

/**
 * Internal metadata service indexing operations, including the package deletion
 * submitted after the transaction commits.
 */
public interface InternalMetadataServiceIndexHandler {

    boolean shouldUseRealTimeIndex(String repoKey);

    void setMetadataEventService(MetadataEventService metadataEventService);

    /**
     * Runs asynchronously and only after the current transaction commits, so a rolled-back
     * deletion is not submitted. relatedPaths may be null.
     */
    @Async(delayUntilAfterCommit = true)
    void submitPackageDeletionAfterCommit(ItemInfo itemInfo, @Nullable Map<String, Collection<String>> relatedPaths);
}
