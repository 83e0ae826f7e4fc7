/*
 * Mutable data holder for a feature identifier, its usage count and arbitrary named attributes.
 */
package org.talleto.metrics.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FeatureUsage {
    private String featureId;
    private int count;
    private Map<String, Object> attributes;
}
