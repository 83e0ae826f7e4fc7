package org.talleto.addon;

import org.jfrog.metrics.backoffice.model.Metric;
import org.springframework.stereotype.Component;

/**
 * The back office that collects metrics is not connected to this installation: no metric is sent.
 */
@Component
public class MetricsLoggerAddonImpl implements MetricsLoggerAddon {

    @Override
    public boolean log(Metric metricsFamily) {
        return false;
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
