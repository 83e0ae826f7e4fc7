/*
 * Copies the fields of a prioritized event to its storage entity and back, one field at a time.
 * The event type is stored as its enum constant name and read back by that name, and status is
 * never copied.
 */
package org.talleto.event.priority.service.model;

import org.talleto.event.EventType;
import org.talleto.storage.db.event.entity.StoragePrioritizedNodeEvent;
import org.springframework.stereotype.Component;

@Component
public class PrioritizedNodeEventMapperImpl implements PrioritizedNodeEventMapper {

    @Override
    public StoragePrioritizedNodeEvent toStorageEvent(final PrioritizedNodeEvent eventProperties) {
        // A null input gives null back instead of throwing, and toEvent below does the same.
        if (eventProperties == null) {
            return null;
        }

        StoragePrioritizedNodeEvent.Builder storagePrioritizedNodeEvent = StoragePrioritizedNodeEvent.builder();

        storagePrioritizedNodeEvent.priorityId(eventProperties.getPriorityId());
        storagePrioritizedNodeEvent.path(eventProperties.getPath());
        // A null type is left unset on the builder; otherwise the stored string is the constant's
        // name(), e.g. EventType.create becomes "create", the exact form toEvent needs to read it
        // back.
        if (eventProperties.getType() != null) {
            storagePrioritizedNodeEvent.type(eventProperties.getType().name());
        }
        storagePrioritizedNodeEvent.operatorId(eventProperties.getOperatorId());
        storagePrioritizedNodeEvent.priority(eventProperties.getPriority());
        storagePrioritizedNodeEvent.timestamp(eventProperties.getTimestamp());
        storagePrioritizedNodeEvent.retryCount(eventProperties.getRetryCount());

        return storagePrioritizedNodeEvent.build();
    }

    @Override
    public PrioritizedNodeEvent toEvent(final StoragePrioritizedNodeEvent eventProperties) {
        if (eventProperties == null) {
            return null;
        }

        // Status is left at its default here, matching the ignore rule on the interface.
        PrioritizedNodeEvent prioritizedNodeEvent = new PrioritizedNodeEvent();

        prioritizedNodeEvent.setPriorityId(eventProperties.getPriorityId());
        prioritizedNodeEvent.setPath(eventProperties.getPath());
        if (eventProperties.getType() != null) {
            // Enum.valueOf needs an exact, case-sensitive constant name and throws
            // IllegalArgumentException for any stored string that names no EventType, so renaming
            // a constant breaks reading rows saved under the old name.
            prioritizedNodeEvent.setType(Enum.valueOf(EventType.class, eventProperties.getType()));
        }
        prioritizedNodeEvent.setOperatorId(eventProperties.getOperatorId());
        prioritizedNodeEvent.setPriority(eventProperties.getPriority());
        prioritizedNodeEvent.setTimestamp(eventProperties.getTimestamp());
        prioritizedNodeEvent.setRetryCount(eventProperties.getRetryCount());

        return prioritizedNodeEvent;
    }
}
