/*
 * Declares the status queries of this server's federations: counts per key, mirror lag lists,
 * state lists and summaries, connection and binaries states looked up by replication key, and
 * JPD-wide status. Callers depend only on this interface.
 */
package org.talleto.federation;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.talleto.repo.ConnectionStatesRtfsResponse;
import org.talleto.repo.RepoBinariesStateRtfsResponse;
import org.talleto.repo.StateListRtfsResponse;
import org.talleto.repo.StateSummaryRtfsResponse;

/**
 * Status of the federations of this server: member states, lags, binaries and events.
 */
public interface FederatedStatusService {

    Map<String, Integer> getFederatedRepoStatuses();

    List<MirrorLagInfo> getMirrorsLag();

    /**
     * The threshold may be null, as its annotation allows; getMirrorsLag takes no threshold at
     * all.
     */
    List<MirrorLagInfo> getMirrorsLagWithThreshold(@Nullable Long lagThresholdMillis);

    List<UnavailableMirrorInfo> getUnavailableMirrorsByTypeAndDifferentProvidedStatus();

    StateListRtfsResponse getFederationStateList(List<String> repoKeys);

    StateSummaryRtfsResponse getFederationSummary();

    ConnectionStatesRtfsResponse getConnectionStates(String replicationKey);

    /**
     * Takes a repository key as well as the replication key, unlike getConnectionStates, which
     * takes only the replication key.
     */
    RepoBinariesStateRtfsResponse getRepoBinariesState(String replicationKey, String repoKey);

    List<JpdFederationStatus> getAllJpdFederationStatus();

    FederatedMirrorEventsStatusInfo getFederatedMirrorEventsStatus(String mirrorUrl, Long lagThresholdMillis, boolean excludeDisabled);

    FederatedArtifactsStatusInfo getFederatedArtifactsRepoStatus(String repoKey);

    JpdFederationStatus getCurrentJpdFederationStatus();

    FederatedRepoStatusInfo getFederatedRepoStatus(String repoKey, Long lagThresholdMillis, boolean excludeDisabled);
}
