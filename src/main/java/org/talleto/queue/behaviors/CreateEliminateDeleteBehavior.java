package org.talleto.queue.behaviors;

import org.talleto.event.EventType;

/**
 * Implements {@link EliminateEventBehavior} where a 'create' event eliminates the preceding 'delete' events
 */
public class CreateEliminateDeleteBehavior extends EliminateEventBehavior
{
    public CreateEliminateDeleteBehavior()
    {
        // A create drops every earlier delete on the same path and is itself kept.
        eliminator( EventType.create );
        eliminates( EventType.delete );
    }
}
