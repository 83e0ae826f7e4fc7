package org.talleto.addon;

import org.talleto.common.addon.Addon;
import org.jfrog.metrics.backoffice.exception.BackofficeMetricsException;
import org.jfrog.metrics.backoffice.model.Metric;

/**
 * An addon for logging metrics.
 */
public interface MetricsLoggerAddon extends Addon {
    /**
     * A function to log metrics to the backoffice.
     *
     * @param metricsFamily The metric to log.
     * @return true if tried successfully to log metrics(not guarantee that it was really logged).
     * @throws BackofficeMetricsException A generic exception to notify about an error occurred in backoffice metrics.
     */
    boolean log(Metric metricsFamily) throws BackofficeMetricsException;
}
