package org.talleto.repo.remote;

import lombok.Data;

/**
 * Content synchronisation of the upstream's source state.
 */
@Data
public class SourceContent {

    /**
     * Whether items deleted upstream are detected and marked in the cache.
     */
    private boolean originAbsenceDetection;
}
