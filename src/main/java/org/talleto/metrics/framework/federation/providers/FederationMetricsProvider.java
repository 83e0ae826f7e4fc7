package org.talleto.metrics.framework.federation.providers;

import org.jfrog.metrics.model.MetricProvider;

/**
 * Marker interface for federation metric providers.
 */
public interface FederationMetricsProvider extends MetricProvider {
}
