package org.talleto.queue.behaviors;

import java.util.List;

import org.talleto.queue.QueueEventImpl;

/**
 * Behaviour interface: A chain of behaviours is described by {@link QueueReductionBehavioursImpl}
 */
public interface EventReductionBehavior
{
    /**
     * May return the given list itself rather than a new one.
     */
    List<QueueEventImpl> apply( List<QueueEventImpl> events );
}
