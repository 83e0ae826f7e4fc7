/*
 * Translates cursor types between the queue enum and the storage enum, in both directions. Two
 * EnumMaps are filled once in a static initializer. The second map is derived from the first, so
 * every lookup works in either direction.
 */
package org.talleto.queue;

import java.util.EnumMap;

import org.talleto.event.queue.QueueCursorType;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;

public abstract class QueueCursorTypeMapper
{
    private static final EnumMap<NodeEventCursorType,QueueCursorType> Node2QueueCursors =
            new EnumMap<>( NodeEventCursorType.class );
    private static final EnumMap<QueueCursorType,NodeEventCursorType> Queue2NodeCursors =
            new EnumMap<>( QueueCursorType.class );

    static
    {
        // Only these five pairs are mapped; adding a pair here also adds its reverse through the
        // loop below.
        Queue2NodeCursors.put( QueueCursorType.FEDERATED_REPLICATION, NodeEventCursorType.FEDERATED_REPLICATION );
        Queue2NodeCursors.put( QueueCursorType.INCREMENTAL_INDEX, NodeEventCursorType.INCREMENTAL_INDEX );
        Queue2NodeCursors.put( QueueCursorType.GC, NodeEventCursorType.GC );
        Queue2NodeCursors.put( QueueCursorType.FEDERATION_SERVICE, NodeEventCursorType.FEDERATION_SERVICE );
        Queue2NodeCursors.put( QueueCursorType.EVIDENCE, NodeEventCursorType.EVIDENCE );

        // Builds the reverse map by inverting each forward pair. Because each pair has distinct
        // values, the two maps stay exact inverses.
        Queue2NodeCursors.forEach( ( queue, node ) -> Node2QueueCursors.put( node, queue ) );
    }

    private QueueCursorTypeMapper()
    {
    }

    /**
     * get node event cursor type given a queue cursor type
     */
    public static NodeEventCursorType get( QueueCursorType queueCursorType )
    {
        // EnumMap.get gives null for a queue cursor type not put in the static block, and for a
        // null argument.
        return Queue2NodeCursors.get( queueCursorType );
    }

    /**
     * get queue cursor type given a node event cursor type
     */
    public static QueueCursorType get( NodeEventCursorType queueCursorType )
    {
        // Likewise gives null for a node cursor type with no pair.
        return Node2QueueCursors.get( queueCursorType );
    }
}
