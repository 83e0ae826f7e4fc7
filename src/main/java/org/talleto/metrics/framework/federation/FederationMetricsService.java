package org.talleto.metrics.framework.federation;

import org.talleto.spring.ReloadableBean;

/**
 * Service to get OpenMetrics formatted string for all federation metrics.
 */
public interface FederationMetricsService extends ReloadableBean {


    /**
     * Get Open Metrics for all federation metrics.
     *
     * @param applicationMetricsOnly if true only application metrics are requested.
     * @return Federation metrics formatted as OpenMetrics
     */
    String getOpenMetrics(boolean applicationMetricsOnly);
}
