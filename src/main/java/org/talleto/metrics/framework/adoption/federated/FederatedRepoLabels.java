/*
 * Fixed label sets for federated repository events, each built once when the enum is initialised
 * and returned as the same map on every labels() call.
 */
package org.talleto.metrics.framework.adoption.federated;

import java.util.Map;

import org.talleto.api.metrics.FeatureAdoptionLabels;
import org.talleto.metrics.framework.adoption.LabelsBuilder;

/**
 * Holder for all the supported labels that will be used inside
 * {@link org.talleto.metrics.framework.adoption.FeatureAdoptionServiceImpl}
 *
 */
public enum FederatedRepoLabels implements FeatureAdoptionLabels {

    /**
     * Only this constant adds a details key, giving {entity=artifact, details=to_member}; the
     * others set entity alone.
     */
    ARTIFACT_TO_MEMBER(LabelsBuilder.create().entity("artifact").details("to_member")),
    FEDERATED_REPO(LabelsBuilder.create().entity("federated_repo")),
    FEDERATED_MEMBER(LabelsBuilder.create().entity("federated_member")),
    FULL_SYNC(LabelsBuilder.create().entity("full_sync")),
    TOKEN(LabelsBuilder.create().entity("token"));

    private final Map<String, String> labels;

    FederatedRepoLabels(LabelsBuilder builder) {
        this.labels = builder.build();
    }

    @Override
    public Map<String, String> labels() {
        return labels;
    }
}
