package org.talleto.addon.retention;

import lombok.Data;

/**
 * Number of retention policies and the archive and restore runs of the last day with their
 * outcomes; sizes in bytes.
 */
@Data
public class RetentionStatsDetails {
    private long policiesCount;
    private long archiveRunCount;
    private long archiveSuccessCount;
    private long archiveSuccessSize;
    private long archiveFailureCount;
    private long archiveFailureSize;
    private long restoreRunCount;
    private long restoreSuccessCount;
    private long restoreSuccessSize;
    private long restoreFailureCount;
    private long restoreFailureSize;
}
