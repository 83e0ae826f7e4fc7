package org.talleto.metrics.framework.adoption;

import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.api.metrics.FeatureAdoptionLabels;
import org.talleto.spring.ReloadableBean;
import org.jfrog.metrics.model.TrackingSchema;

/**
 * Contract for a wrapper service around {@link org.jfrog.metrics.providers.FeatureAdoptionProvider}.
 *
 *
 */
public interface FeatureAdoptionService extends ReloadableBean {

    /**
     * Signals if a feature was adopted, using labels
     *
     * @param featureFeature
     * @param action
     * @param success
     * @param labels
     */
    void trackAdoption(FeatureAdoptionFeature featureFeature, FeatureAdoptionAction action, boolean success, FeatureAdoptionLabels labels);

    /**
     * Signals if a feature was increasing
     *
     * @param sample
     */
    void trackIncrease(TrackingSchema sample);

    /**
     * Signals if a feature was decreasing
     *
     * @param sample
     */
    void trackDecrease(TrackingSchema sample);

    /**
     * Signals if a feature was averaging
     *
     * @param sample
     */
    void trackAverage(TrackingSchema sample);

    /**
     * Signals if a feature was setting
     *
     * @param sample
     */
    void trackSet(TrackingSchema sample);

    /**
     * Signals if a feature was unsetting
     *
     * @param sample
     */
    void trackUnset(TrackingSchema sample);

}
