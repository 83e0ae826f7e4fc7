package org.talleto.queue.behaviors;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.event.EventType;
import org.talleto.queue.QueueEventImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements {@link SimilarPathDedupBehavior} for a 'prioritized order' of events, given to the constructor
 * (the first type has the highest priority).
 * <p>
 * For a similar path and in case if some of the passed events occur one after the other (for example props -> update),
 * all but the LAST event of that run are removed, and the last one is replaced with the first event of the highest
 * priority type in the run.
 * So for example: update -> props will result in changing the props event into update event.
 */
public class PrioritizedEventDedupBehavior extends SimilarPathDedupBehavior
{
    /**
     * Has no similar types, so it keys by type and path. It keeps only the last event of each type
     * per path, even when other types come between.
     */
    private final SimilarPathDedupBehavior dedup = new SimilarPathDedupBehavior();
    private static final Logger log = LoggerFactory.getLogger( PrioritizedEventDedupBehavior.class );

    public PrioritizedEventDedupBehavior( EventType... prioritizedEventTypes )
    {
        // The superclass rejects exactly one type and this check rejects zero, so at least two are
        // required.
        super( prioritizedEventTypes );
        if ( prioritizedEventTypes.length == 0 )
        {
            throw new IllegalArgumentException( "must provide prioritizedEventTypes for this behavior" );
        }
    }

    @Override
    public List<QueueEventImpl> apply( List<QueueEventImpl> events )
    {
        // Example on one path: update(1), props(2), update(3), props(4). This pass leaves
        // update(3) and props(4). The next pass removes update(3) and turns props(4) into an
        // update with event id and timestamp 4.
        final List<QueueEventImpl> nonDuplicateEvents = dedup.apply( events );
        return super.apply( nonDuplicateEvents );
    }

    @Override
    protected void handleGroup( List<QueueEventImpl> group,
            Set<QueueEventImpl> toBeRemoved,
            Map<QueueEventImpl, QueueEventImpl> toBeReplaced )
    {
        List<QueueEventImpl> tempGroup = Lists.newArrayList();
        // The group holds every event on one path, because getUniqueKey uses the path only. Any
        // event of an unlisted type ends the current run, and each run is reduced on its own. For
        // example, create, delete, update gives two one-event runs, and nothing changes.
        for ( QueueEventImpl event : group )
        {
            log.debug( "Handling queue event {}", event.getPath() );
            if ( similarEventTypes.contains( event.getType() ) )
            {
                log.debug( "Handling queue event {} to team group with type {}", event.getPath(), event.getType() );
                tempGroup.add( event );
            }
            else
            {
                removeAndReplace( tempGroup, toBeRemoved, toBeReplaced );
                // Cleared only after removeAndReplace, which reads the list.
                tempGroup.clear();
            }
        }
        // Handles the run that is still open at the end of the group.
        removeAndReplace( tempGroup, toBeRemoved, toBeReplaced );
    }

    private void removeAndReplace( List<QueueEventImpl> group,
            Set<QueueEventImpl> toBeRemoved,
            Map<QueueEventImpl, QueueEventImpl> toBeReplaced )
    {
        int size = group.size();
        // A run of one event is left untouched.
        if ( size > 1 )
        {
            markRemovedEvents( group, toBeRemoved );
            markReplacedEvents( group, toBeReplaced );
        }
    }

    private void markReplacedEvents( List<QueueEventImpl> group, Map<QueueEventImpl, QueueEventImpl> toBeReplaced )
    {
        QueueEventImpl lastEvent = group.get( group.size() - 1 );
        QueueEventImpl firstHighestPriorityEvent = findFirstHighestPriorityEvent( group );
        // The lookup finds an event, because a run holds only listed types. Nothing is replaced
        // when the last event already has the winning type.
        if ( firstHighestPriorityEvent != null && !lastEvent.getType().equals( firstHighestPriorityEvent.getType() ) )
        {
            // replace the last event with the first event of the highest priority type in the group
            // e.g. update -> props -> update -> props ends as an update event instead of a props event
            replaceEvent( toBeReplaced, lastEvent, firstHighestPriorityEvent );
        }
    }

    /**
     * Replace lastEvent with firstHighestPriorityEvent.
     * Keep eventId and timestamp of lastEvent but use hints, path and type from firstHighestPriorityEvent
     * This will keep the order of this event vs other events that are not part of the dedup.
     */
    private void replaceEvent( Map<QueueEventImpl, QueueEventImpl> toBeReplaced,
            QueueEventImpl lastEvent,
            QueueEventImpl firstHighestPriorityEvent )
    {
        QueueEventImpl replacedEvent = new QueueEventImpl( lastEvent, firstHighestPriorityEvent )
        {
            @Override
            public Set<String> getHints()
            {
                return firstHighestPriorityEvent.getHints();
            }

            @Override
            public String getPath()
            {
                return firstHighestPriorityEvent.getPath();
            }

            @Override
            public EventType getType()
            {
                return firstHighestPriorityEvent.getType();
            }
        };
        // Keyed by the last event, so apply swaps it in at its own position.
        toBeReplaced.put( lastEvent, replacedEvent );
    }

    @Override
    protected String getUniqueKey( QueueEventImpl event )
    {
        return event.getPath();
    }

    private QueueEventImpl findFirstHighestPriorityEvent( List<QueueEventImpl> group )
    {
        // Walks the types in constructor order and returns the earliest event of the first type
        // present. It returns null only when no event matches.
        for ( EventType type : similarEventTypes )
        {
            QueueEventImpl found = group.stream()
                    .filter( event -> event.getType().equals( type ) )
                    .findFirst()
                    .orElse( null );
            if ( found != null )
            {
                return found;
            }
        }
        return null;
    }
}
