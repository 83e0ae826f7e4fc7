/*
 * Mirror keys plus a free-form status string. Jackson builds it through the four-argument
 * constructor, and the second constructor copies the three keys from an existing MirrorInfo.
 */
package org.talleto.federation;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.Getter;

@Getter
public class UnavailableMirrorInfo extends MirrorInfo {
    private final String status;

    @JsonCreator
    public UnavailableMirrorInfo(String localRepoKey,
                                 String remoteUrl,
                                 String remoteRepoKey,
                                 String status) {
        super(localRepoKey, remoteUrl, remoteRepoKey);
        this.status = status;
    }

    public UnavailableMirrorInfo(MirrorInfo mirrorInfo, String status) {
        super(mirrorInfo.getLocalRepoKey(), mirrorInfo.getRemoteUrl(), mirrorInfo.getRemoteRepoKey());
        this.status = status;
    }
}
