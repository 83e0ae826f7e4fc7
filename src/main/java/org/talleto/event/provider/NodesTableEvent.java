/*
 * Immutable node event made from a path and node id; it always reports a create type and returns
 * the node id as its timestamp.
 */
package org.talleto.event.provider;

import lombok.Value;

import org.talleto.event.EventType;
import org.talleto.repo.event.NodeEvent;

@Value
public class NodesTableEvent implements NodeEvent {
    String path;
    long nodeId;

    @Override
    public EventType getType() {
        return EventType.create;
    }

    @Override
    public long getTimestamp() {
        return nodeId;
    }
}
