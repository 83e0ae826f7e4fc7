package org.talleto.metrics.framework.adoption;

import java.util.Map;

import org.talleto.api.metrics.FeatureAdoptionLabels;

/**
 * Holder for all the supported labels that will be used inside any adoption telemetry event.
 *
 */
public enum CommonAdoptionLabels implements FeatureAdoptionLabels {

    API(LabelsBuilder.create().api()),
    EMPTY(LabelsBuilder.create());

    /**
     * Built once when the enum loads, so every use of a constant shares the same map. API yields
     * {api=true}; EMPTY yields an empty map.
     */
    private final Map<String, String> labels;

    CommonAdoptionLabels(LabelsBuilder builder) {
        this.labels = builder.build();
    }

    @Override
    public Map<String, String> labels() {
        return labels;
    }
}
