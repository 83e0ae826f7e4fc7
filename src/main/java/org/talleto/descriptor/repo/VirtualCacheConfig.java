package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The metadata cache of a virtual repository.
 */
@Data
@NoArgsConstructor
public class VirtualCacheConfig implements Descriptor {
    private long virtualRetrievalCachePeriodSecs = 600;
}
