// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One sample of a metric provider: a short name (the provider name is put in front of it when
 * the sample is written), its type, its labels and its value.
 */
@Getter
@Builder
@ToString
public class Metric {

    /**
     * The kind of a sample. COUNT_COUNTER carries the count since the last collection (the provider
     * resets its counter when it reads it); COUNTER is a running total.
     */
    public enum MetricType {
        GAUGE("gauge", ""),
        COUNTER("counter", "_total"),
        COUNT_COUNTER("counter", "_total"),
        BYTES("gauge", "_bytes"),
        SECONDS("gauge", "_seconds"),
        RATIO("gauge", "_ratio");

        private final String openMetricsType;
        private final String unitSuffix;

        MetricType(String openMetricsType, String unitSuffix) {
            this.openMetricsType = openMetricsType;
            this.unitSuffix = unitSuffix;
        }

        public String getOpenMetricsType() {
            return openMetricsType;
        }

        public String getUnitSuffix() {
            return unitSuffix;
        }
    }

    private final String name;
    private final String description;
    private final MetricType type;
    private final Map<String, Object> labels;
    private final Number value;
}
