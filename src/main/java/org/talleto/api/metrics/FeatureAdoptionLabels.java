package org.talleto.api.metrics;

import java.util.Map;

/**
 * Labels attached to a feature adoption event.
 */
@FunctionalInterface
public interface FeatureAdoptionLabels {

    Map<String, String> labels();
}
