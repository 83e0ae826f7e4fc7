package org.talleto.queue.behaviors;

import org.talleto.event.EventType;

/**
 * Implements {@link EliminateEventBehavior} where a 'delete' event eliminates the preceding 'create' and 'update'
 * events, and itself
 */
public class DeleteEliminateUpdateOrCreateBehavior extends EliminateEventBehavior
{
    public DeleteEliminateUpdateOrCreateBehavior()
    {
        // A delete drops earlier create and update events on its path. Because of selfElimination
        // it also drops itself, but only when it removed at least one such event.
        eliminator( EventType.delete );
        eliminates( EventType.create, EventType.update );
        selfElimination();
    }
}
