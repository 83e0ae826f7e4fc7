/*
 * Fixed label sets for package events, built once per constant at class initialisation and shared
 * by every labels() caller.
 */
package org.talleto.metrics.framework.adoption.packages;

import java.util.Map;

import org.talleto.api.metrics.FeatureAdoptionLabels;
import org.talleto.metrics.framework.adoption.LabelsBuilder;

/**
 * Holder for all the supported labels that are used inside any adoption telemetry event.
 *
 */
public enum PackagesLabels implements FeatureAdoptionLabels {

    /**
     * The first two constants set only the subfeature key, and the last two only the entity key.
     */
    SUB_FEATURE_PACKAGE(LabelsBuilder.create().subFeature("package")),
    SUB_FEATURE_REMOTE_PACKAGE(LabelsBuilder.create().subFeature("remote_package")),
    SYMBOLS_FILE(LabelsBuilder.create().entity("symbols_file")),
    SYMBOLS_PACKAGE(LabelsBuilder.create().entity("symbols_package"));

    private final Map<String, String> labels;

    PackagesLabels(LabelsBuilder builder) {
        this.labels = builder.build();
    }

    @Override
    public Map<String, String> labels() {
        return labels;
    }
}
