package org.talleto.queue.behaviors;

import org.talleto.event.EventType;

/**
 * Implements PrioritizedEventDedupBehaviour for 'create' then 'update' then 'props' events.
 */
public class FederatedDedupBehavior extends PrioritizedEventDedupBehavior
{
    public FederatedDedupBehavior() {
        // Priority is create, then update, then props. A run of these on one path collapses to one
        // event with the highest type in the run.
        super( EventType.create, EventType.update, EventType.props );
    }
}
