package org.talleto.addon.xray;

import lombok.Data;

/**
 * Scan state of an artifact as reported by the security scanner.
 */
@Data
public class ArtifactXrayInfo {
    /**
     * True once the scanner has processed the artifact.
     */
    private boolean artifactProcessed;
    /**
     * True when the scanner blocks the download of the artifact.
     */
    private boolean blocked;
}
