package org.talleto.traffic;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One transfer of an artifact: what was done (action), who did it (actor), where the bytes went (redirect
 * target), the client address, the artifact (repo path id), the repository it was served from and the one the
 * request came in through (key, repository type, package type), and the sizes in bytes: of the artifact, asked
 * for, and actually transferred.
 */
@Getter
@Builder
@ToString
public class TrafficEntry {

    private final TrafficAction action;
    private final TrafficActor actor;
    private final TrafficTarget redirectTarget;
    private final String userAddress;
    private final String repoPath;
    private final String repoKey;
    private final String repoType;
    private final String packageType;
    private final String originRepoKey;
    private final String originRepoType;
    private final String originPackageType;
    private final long size;
    private final long requestedSize;
    private final long transferredSize;

    /**
     * What the transfer was.
     */
    public enum TrafficAction {
        DOWNLOAD, UPLOAD
    }

    /**
     * Who made the transfer.
     */
    public enum TrafficActor {
        USER
    }

    /**
     * Where the bytes were served from: straight from this server or through a redirect.
     */
    public enum TrafficTarget {
        DIRECT
    }
}
