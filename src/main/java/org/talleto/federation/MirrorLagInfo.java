/*
 * Extends the three mirror keys (local repo key, remote URL, remote repo key) with a lag in
 * milliseconds and an event registration timestamp. The copy constructor takes the keys from an
 * existing MirrorInfo. Two instances are equal only when they are the same concrete class, pass
 * the parent's equals, and have equal lag and timestamp; hashCode mixes the same values.
 */
package org.talleto.federation;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class MirrorLagInfo extends MirrorInfo {
    private long lagInMS;
    private long eventRegistrationTimeStamp;

    public MirrorLagInfo(MirrorInfo mirrorInfo, long lagInMS, long eventRegistrationTimeStamp) {
        super(mirrorInfo.getLocalRepoKey(), mirrorInfo.getRemoteUrl(), mirrorInfo.getRemoteRepoKey());
        this.lagInMS = lagInMS;
        this.eventRegistrationTimeStamp = eventRegistrationTimeStamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MirrorLagInfo that = (MirrorLagInfo) o;
        return lagInMS == that.lagInMS && eventRegistrationTimeStamp == that.eventRegistrationTimeStamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), lagInMS, eventRegistrationTimeStamp);
    }
}
