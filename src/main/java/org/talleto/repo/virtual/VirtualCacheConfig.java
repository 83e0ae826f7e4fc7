package org.talleto.repo.virtual;

import lombok.Data;

/**
 * How long a virtual repository keeps the metadata it computed in its cache.
 */
@Data
public class VirtualCacheConfig {

    /**
     * Seconds before a cached virtual metadata file is computed again.
     */
    private long virtualRetrievalCachePeriodSecs;
}
