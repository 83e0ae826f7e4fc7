package org.talleto.addon.cleanup.statistics;

import lombok.Data;

/**
 * Totals of the package cleanup policies and of their runs of the last day; sizes in bytes.
 */
@Data
public class CleanupPackageStats {
    private long policiesTotal;
    private long runsTotal;
    private long packagesCleaned;
    private long cleanedPackagesVirtualSize;
    private long cleanedPackagesPhysicalSize;
    private long packagesFailed;
    private long artifactsCleaned;
}
