// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.backoffice.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A named metric value with labels, reported to the metrics back office.
 */
@Getter
@Builder
@ToString
public class Metric {
    private final String metricName;
    private final Map<String, String> labels;
    private final long value;
}
