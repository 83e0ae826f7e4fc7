package org.talleto.mapper;

import org.mapstruct.MapperConfig;
import org.mapstruct.ReportingPolicy;

/**
 * The settings every object mapper of the program shares: a target property that no source
 * property fills is an error, so a field added later cannot be silently left out.
 */
@MapperConfig(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ArtifactoryCentralMapperConfig {
}
