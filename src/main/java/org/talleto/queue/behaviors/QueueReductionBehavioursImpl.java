/*
 * Maps each reduction mode to a fixed chain of reduction behaviors. Each behavior receives the
 * previous one's output, so the order inside a chain decides the result. The chains are built once
 * when the class is initialized.
 */
package org.talleto.queue.behaviors;

import java.util.EnumMap;
import java.util.List;

import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueReductionBehaviours;
import org.talleto.queue.QueueEventImpl;

public class QueueReductionBehavioursImpl
{
    private static final EnumMap<QueueReductionBehaviours,QueueReductionBehavioursImpl> ReductionBehaviours = new EnumMap<>( QueueReductionBehaviours.class );
    private final EventReductionBehavior[] chain;

    static
    {
        // The empty chain makes applyChain return the input list unchanged.
        ReductionBehaviours.put( QueueReductionBehaviours.None, new QueueReductionBehavioursImpl() );
        // Example on one path: create, delete, create, update. The first step drops the delete,
        // the second finds no delete, and the dedup keeps a single event typed create, which
        // carries the update's id and timestamp.
        ReductionBehaviours.put( QueueReductionBehaviours.Basic, new QueueReductionBehavioursImpl( new
                CreateEliminateDeleteBehavior(), new DeleteEliminateUpdateOrCreateBehavior(),
                new PrioritizedEventDedupBehavior( EventType.create, EventType.update ) ) );
        ReductionBehaviours.put( QueueReductionBehaviours.FederatedReplication, getFederatedReplicationBehavior() );
        ReductionBehaviours.put( QueueReductionBehaviours.IncrementalIndex, new QueueReductionBehavioursImpl( new
                DeleteEliminateUpdateOrCreateBehavior(), new PrioritizedEventDedupBehavior( EventType.create,
                EventType.update, EventType.props) ) );
    }

    /**
     * Gives null for a mode not put in the static block.
     */
    public static QueueReductionBehavioursImpl get( QueueReductionBehaviours queueReductionBehaviours )
    {
        return ReductionBehaviours.get( queueReductionBehaviours );
    }

    private QueueReductionBehavioursImpl( EventReductionBehavior... chain )
    {
        this.chain = chain;
    }

    public List<QueueEventImpl> applyChain( List<QueueEventImpl> events )
    {
        return applyChain( chain, events );
    }

    public static List<QueueEventImpl> applyChain( EventReductionBehavior[] chain, List<QueueEventImpl> events )
    {
        // Each behavior gets the previous behavior's result; an empty chain returns events itself.
        List<QueueEventImpl> result = events;
        for ( EventReductionBehavior behavior : chain )
        {
            result = behavior.apply( result );
        }
        return result;
    }

    /**
     * The flag is read only once, while the static map is filled, so a later change to it does not
     * alter the chain.
     */
    private static QueueReductionBehavioursImpl getFederatedReplicationBehavior()
    {
        // the flag leaves out the create-eliminates-delete step
        return ConstantValues.federatedSkipCreateEliminateDeleteOnDeduplication.getBoolean() ?
                new QueueReductionBehavioursImpl( new DeleteEliminateUpdateOrCreateBehavior(),
                new FederatedDedupBehavior() )
                : new QueueReductionBehavioursImpl( new CreateEliminateDeleteBehavior(),
                        new DeleteEliminateUpdateOrCreateBehavior(),
                        new FederatedDedupBehavior() );
    }


}
