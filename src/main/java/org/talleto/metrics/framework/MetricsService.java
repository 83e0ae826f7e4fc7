/*
 * Contract for the metrics service: recording feature adoption, reporting whether collection runs,
 * and returning open-metrics text, as a reloadable bean.
 */
package org.talleto.metrics.framework;

import java.util.Map;

import org.talleto.spring.ReloadableBean;

public interface MetricsService extends ReloadableBean {

    void trackAdoption(String feature, String operation, boolean success, Map<String, String> extraLabels);

    boolean isMetricServiceRunning();

    String getOpenMetrics(boolean applicationMetricsOnly);

}
