/*
 * Each provider supplies one FeatureGroup; clearData does nothing unless overridden.
 */
package org.talleto.metrics.providers.features;

import org.talleto.api.callhome.FeatureGroup;

public interface CallHomeFeature {
    FeatureGroup getFeature();

    default void clearData() {
    }
}
