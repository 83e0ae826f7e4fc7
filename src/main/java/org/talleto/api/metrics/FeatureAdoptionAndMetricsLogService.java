package org.talleto.api.metrics;

import java.util.Map;

/**
 * Records a feature adoption both in the metrics log and in the feature adoption metrics.
 */
public interface FeatureAdoptionAndMetricsLogService {

    /**
     * @param feature            the adopted feature
     * @param action             what was done
     * @param status             true if it succeeded
     * @param metricsLogMetadata extra labels of the event
     */
    void trackAdoptionMetrics(FeatureAdoptionFeature feature, FeatureAdoptionAction action, boolean status,
            Map<String, String> metricsLogMetadata);
}
