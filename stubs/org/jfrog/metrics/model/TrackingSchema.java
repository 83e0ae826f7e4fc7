// Stand-in for the outside metrics library: the members this program calls.
package org.jfrog.metrics.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One usage sample of a feature: which feature, in which domain, what was done, by how much,
 * whether it succeeded, and extra labels.
 */
@Getter
@ToString
@AllArgsConstructor
public class TrackingSchema {
    private final String featureName;
    private final String domain;
    private final String operation;
    private final double value;
    private final boolean success;
    private final Map<String, String> labels;
}
