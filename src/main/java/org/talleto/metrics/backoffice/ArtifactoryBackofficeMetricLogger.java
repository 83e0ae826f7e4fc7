/*
 * Wraps a metric name, its labels and a value into a back-office metric and passes it to the
 * metrics-logger addon, which is looked up through the application context on every call rather
 * than held as a field.
 */
package org.talleto.metrics.backoffice;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.MetricsLoggerAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.jfrog.metrics.backoffice.exception.BackofficeMetricsException;
import org.jfrog.metrics.backoffice.model.Metric;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ArtifactoryBackofficeMetricLogger {

    public void logMetric(Map<String, String> labels, String metricName, long metricValue) throws BackofficeMetricsException {
        Metric boMetric = Metric.builder()
                .metricName(metricName)
                .labels(labels)
                .value(metricValue)
                .build();
        // Resolving the context here needs the application context to be set up when this runs;
        // the addon lookup repeats for each metric.
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        AddonsManager addonsManager = artifactoryContext.beanForType(AddonsManager.class);
        MetricsLoggerAddon metricsLoggerAddon = addonsManager.addonByType(MetricsLoggerAddon.class);
        // The metric is logged at debug level before it is handed over.
        log.debug("Logging metric: {}", boMetric.toString());
        metricsLoggerAddon.log(boMetric);
    }
}
