/*
 * Forwards one adoption event to two sinks. The metrics service gets the feature's name and the
 * action's string together with the raw metadata map. The feature-adoption service then gets the
 * typed feature and action, with the same map wrapped in a supplier. The class holds no state
 * beyond the two injected services.
 */
package org.talleto.metrics.framework.adoption;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionAndMetricsLogService;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.metrics.framework.MetricsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FeatureAdoptionAndMetricsLogServiceImpl implements FeatureAdoptionAndMetricsLogService {

    private final FeatureAdoptionService featureAdoptionService;
    private final MetricsService artifactoryMetricsService;

    @Autowired
    public FeatureAdoptionAndMetricsLogServiceImpl(FeatureAdoptionService featureAdoptionService,
                                                   MetricsService artifactoryMetricsService) {
        this.featureAdoptionService = featureAdoptionService;
        this.artifactoryMetricsService = artifactoryMetricsService;
    }

    @Override
    public void trackAdoptionMetrics(FeatureAdoptionFeature feature,
                                     FeatureAdoptionAction action,
                                     boolean status,
                                     Map<String, String> metricsLogMetadata) {
        artifactoryMetricsService.trackAdoption(feature.featureName(), action.action(), status, metricsLogMetadata);
        // This runs after the metrics call, so an exception thrown there means this call is never
        // made; the lambda returns the caller's own map reference.
        featureAdoptionService.trackAdoption(feature, action, status, () -> metricsLogMetadata);
    }

}
