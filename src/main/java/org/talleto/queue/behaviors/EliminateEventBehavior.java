/*
 * Removes events that a later event on the same path makes redundant. The configuration is built
 * by calling eliminator, then eliminates, then optionally selfElimination, in that order. apply
 * then groups events by path, keeping their order within each group. Within a group, it removes
 * candidate events that come before an eliminator and, when self-elimination is on, removes the
 * eliminator too. The result is the input list minus the removed events, in the original order.
 */
package org.talleto.queue.behaviors;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.event.EventType;
import org.talleto.queue.QueueEventImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Behaviour class: A chain of behaviours is described by {@link QueueReductionBehavioursImpl}
 */
public class EliminateEventBehavior implements EventReductionBehavior
{
    private static final Logger log = LoggerFactory.getLogger( EliminateEventBehavior.class );
    /**
     * When true, an eliminator that removed at least one candidate is removed as well.
     */
    private boolean selfElimination;
    private EventType eliminator;
    /**
     * Types removed when an eliminator of the configured type follows them on the same path.
     */
    private Set<EventType> eliminatedTypes;


    public EliminateEventBehavior eliminator( EventType eliminator )
    {
        this.eliminator = eliminator;
        return this;
    }

    @SuppressWarnings( "UnusedReturnValue" )
    public EliminateEventBehavior eliminates( EventType... eliminatedTypes )
    {
        // eliminates needs the eliminator already set, so it can reject an eliminator that is also
        // listed among the eliminated types.
        if ( eliminator == null )
        {
            throw new IllegalArgumentException( "must provide eliminator before eliminatedTypes" );
        }

        // Set.of throws on a duplicate or null element, so each eliminated type may be given only
        // once.
        this.eliminatedTypes = Set.of( eliminatedTypes );

        if ( this.eliminatedTypes.contains( eliminator ) )
        {
            throw new IllegalArgumentException( "eliminator cannot be of same type as eliminatedTypes" );
        }

        return this;
    }

    public EliminateEventBehavior selfElimination() {
        this.selfElimination = true;
        return this;
    }

    /**
     * This code will iterate over the list of events. If both candidate for removal and eliminator are found,
     * then all candidates will be added to a removal list. If parameter is set, then self-elimination will remove it
     * as well.
     */
    @Override
    public List<QueueEventImpl> apply( List<QueueEventImpl> events )
    {
        // Both settings must be present before any events are processed; an unconfigured instance
        // fails on every call, even with an empty list.
        if ( eliminator == null || eliminatedTypes == null || eliminatedTypes.isEmpty() )
        {
            throw new IllegalArgumentException( "must provide eliminator and eliminatedTypes" );
        }
        // With zero or one event there is nothing to eliminate, so the same list instance, or
        // null, is returned unchanged.
        if ( events == null || events.size() < 2 )
        {
            return events;
        }
        Set<QueueEventImpl> toBeRemoved = new HashSet<>();

        // An ArrayListMultimap keeps insertion order per key, so each path's group reflects the
        // event order in the input.
        Multimap<String, QueueEventImpl> eventsByPath = ArrayListMultimap.create();
        events.forEach( event -> eventsByPath.put( event.getPath(), event ) );

        eventsByPath.asMap().values()
                .forEach( group -> {
                    // Candidates are collected per path and cleared after each elimination.
                    // Candidates that appear only after the last eliminator therefore survive.
                    List<QueueEventImpl> candidatesForRemoval = new ArrayList<>();
                    group.forEach( evt -> {
                        boolean foundCandidate = eliminatedTypes.contains( evt.getType() );
                        boolean foundEliminator = evt.getType().equals( eliminator );
                        if ( foundCandidate )
                        {
                            log.debug( "Found candidate for removal: {} with type {}", evt.getPath(), evt.getType() );
                            candidatesForRemoval.add( evt );
                        }
                        // An eliminator with no pending candidates removes nothing, not even
                        // itself. For delete-eliminates-create/update with self-elimination:
                        // create, update, delete on one path drops all three, while a lone delete
                        // stays.
                        if ( foundEliminator && !candidatesForRemoval.isEmpty() )
                        {
                            toBeRemoved.addAll( candidatesForRemoval );
                            candidatesForRemoval.clear();

                            log.debug( "Found eliminator for removal: {} with type {}", evt.getPath(), evt.getType() );
                            if ( selfElimination )
                            {
                                log.debug( "Found self elimination event: {}", evt.getPath() );
                                toBeRemoved.add( evt );
                            }
                        }
                    } );
                } );

        if ( log.isDebugEnabled() )
        {
            toBeRemoved.forEach( eventInfo -> log.debug( "Found event to be removed: {}", eventInfo.getPath() ) );
        }

        // Filtering relies on equals, so any event equal to a removed one by timestamp, id, type,
        // path and hints is dropped as well.
        return events.stream()
                .filter( event -> !toBeRemoved.contains( event ) )
                .collect( Collectors.toList() );
    }
}
