/*
 * Declares a MapStruct mapper, registered as a Spring bean, that converts prioritized events to
 * and from their storage entity; converting back from storage never fills status.
 */
package org.talleto.event.priority.service.model;

import org.talleto.mapper.ArtifactoryCentralMapperConfig;
import org.talleto.storage.db.event.entity.StoragePrioritizedNodeEvent;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(config = ArtifactoryCentralMapperConfig.class, componentModel = "spring")
public interface PrioritizedNodeEventMapper {

    StoragePrioritizedNodeEvent toStorageEvent(PrioritizedNodeEvent eventProperties);

    @Mapping(target = "status", ignore = true)
    PrioritizedNodeEvent toEvent(StoragePrioritizedNodeEvent eventProperties);
}
