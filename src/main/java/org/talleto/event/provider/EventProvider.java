/*
 * Source of event batches read from a cursor, tagged as drawing on nodes or on the event log.
 */
package org.talleto.event.provider;

import java.util.List;

import org.talleto.storage.db.event.model.NodeEventCursor;

public interface EventProvider<T> {
    List<T> provideNextBatch(NodeEventCursor cursor);
    ProviderType getType();

    enum ProviderType {
        NODES,
        EVENT_LOG
    }
}
