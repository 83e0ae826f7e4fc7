/*
 * Writes metrics in OpenMetrics 1.0.0 text format from the application collector registry alone or
 * from both registries. Each registry's metric families pass through a helper that copies them
 * with double quotes stripped from their help text. The combined path writes the default
 * registry's families first, then the application registry's.
 */
package org.talleto.metrics.framework.spring;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.talleto.metrics.framework.OpenMetricsWriter;

public class SpringOpenMetricsWriter implements OpenMetricsWriter {

    final CollectorRegistry collectorRegistry;
    final CollectorRegistry appMetricsCollectorRegistry;

    public SpringOpenMetricsWriter(CollectorRegistry collectorRegistry, CollectorRegistry appMetricsCollectorRegistry) {
        this.collectorRegistry = collectorRegistry;
        this.appMetricsCollectorRegistry = appMetricsCollectorRegistry;
    }

    @Override
    public void write(Writer writer, boolean onlyApplicationMetrics) throws IOException {

        if (onlyApplicationMetrics) {
            Enumeration<io.prometheus.client.Collector.MetricFamilySamples> appMetricsCollectorRegistrySamples = fixMetricFamilySamplesHelp(appMetricsCollectorRegistry.metricFamilySamples());
            TextFormat.writeOpenMetrics100(writer, appMetricsCollectorRegistrySamples);
        } else {
            //metrics combined
            List<io.prometheus.client.Collector.MetricFamilySamples> combinedSamples = Collections.list(fixMetricFamilySamplesHelp(collectorRegistry.metricFamilySamples()));

            combinedSamples.addAll(Collections.list(fixMetricFamilySamplesHelp(appMetricsCollectorRegistry.metricFamilySamples())));
            TextFormat.writeOpenMetrics100(writer, Collections.enumeration(combinedSamples));
        }

    }

    private Enumeration<io.prometheus.client.Collector.MetricFamilySamples> fixMetricFamilySamplesHelp(Enumeration<io.prometheus.client.Collector.MetricFamilySamples> originalSamples) {
        List<Collector.MetricFamilySamples> fixedSamples = new ArrayList<>();

        while (originalSamples.hasMoreElements()) {
            Collector.MetricFamilySamples sample = originalSamples.nextElement();

            // Null help passes through unchanged; help text with quoted words keeps the words but
            // loses every double quote.
            String fixedHelp = sample.help != null ? sample.help.replace("\"", "") : sample.help;
            // A new family object is built rather than editing the original, keeping name, type
            // and samples the same.
            Collector.MetricFamilySamples fixedSample =
                    new Collector.MetricFamilySamples(sample.name, sample.type, fixedHelp, sample.samples);
            fixedSamples.add(fixedSample);
        }

        return Collections.enumeration(fixedSamples);
    }

}
