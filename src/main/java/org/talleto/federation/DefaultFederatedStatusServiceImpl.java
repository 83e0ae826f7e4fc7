/*
 * Implements FederatedStatusService as a Spring bean that reports no federation status. Each of
 * its thirteen query methods throws UnsupportedOperationException with the text from
 * getUnsupportedMessage. That holds for any repo key, mirror URL, replication key or lag threshold
 * it is given. None returns an empty map or list, so callers must catch the exception rather than
 * expect empty data.
 */
package org.talleto.federation;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.talleto.repo.ConnectionStatesRtfsResponse;
import org.talleto.repo.RepoBinariesStateRtfsResponse;
import org.talleto.repo.StateListRtfsResponse;
import org.talleto.repo.StateSummaryRtfsResponse;
import org.springframework.stereotype.Service;

@Service
public class DefaultFederatedStatusServiceImpl implements FederatedStatusService {
    @Override
    public Map<String, Integer> getFederatedRepoStatuses() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public List<MirrorLagInfo> getMirrorsLag() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * A null lagThresholdMillis is allowed by the signature but never read; the call throws before
     * any threshold applies.
     */
    @Override
    public List<MirrorLagInfo> getMirrorsLagWithThreshold(@Nullable Long lagThresholdMillis) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public List<UnavailableMirrorInfo> getUnavailableMirrorsByTypeAndDifferentProvidedStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Throws for any list of repo keys, empty or not, so no per-repo state is filtered or
     * returned.
     */
    @Override
    public StateListRtfsResponse getFederationStateList(List<String> repoKeys) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public StateSummaryRtfsResponse getFederationSummary() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public ConnectionStatesRtfsResponse getConnectionStates(String replicationKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public RepoBinariesStateRtfsResponse getRepoBinariesState(String replicationKey, String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public List<JpdFederationStatus> getAllJpdFederationStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Mirror URL, threshold and the excludeDisabled flag are all ignored; the method throws.
     */
    @Override
    public FederatedMirrorEventsStatusInfo getFederatedMirrorEventsStatus(String mirrorUrl, Long lagThresholdMillis, boolean excludeDisabled) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public FederatedArtifactsStatusInfo getFederatedArtifactsRepoStatus(String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public JpdFederationStatus getCurrentJpdFederationStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public FederatedRepoStatusInfo getFederatedRepoStatus(String repoKey, Long lagThresholdMillis, boolean excludeDisabled) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Same literal as the other federation defaults in this package, so these beans share one
     * refusal text.
     */
    @Nonnull
    private String getUnsupportedMessage() {
        return "Unsupported operation: federated";
    }
}
