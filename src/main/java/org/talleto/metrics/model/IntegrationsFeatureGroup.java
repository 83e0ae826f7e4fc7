/*
 * Extends FeatureGroup with total and unique counts, adding a builder constructor that sets
 * inherited fields directly and an emptiness check.
 */
package org.talleto.metrics.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.callhome.FeatureGroup;

@Data
@NoArgsConstructor
public class IntegrationsFeatureGroup extends FeatureGroup {

    private int count;
    private int uniqueCount;

    public IntegrationsFeatureGroup(String name) {
        super(name);
    }

    @Builder
    public IntegrationsFeatureGroup(String name, Map<String, Object> attributes,
                                    List<FeatureGroup> features, int count, int uniqueCount) {
        this.name = name;
        this.attributes = attributes;
        this.features = features;
        this.count = count;
        this.uniqueCount = uniqueCount;
    }

    /**
     * Excluded from JSON so the check is not serialized as an 'empty' property.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // True only when attributes and features are null or empty, both counts are zero, and the
        // name is null or whitespace-only.
        return  (attributes == null || attributes.isEmpty()) &&
                (features == null || features.isEmpty()) &&
                count == 0 && uniqueCount == 0 && StringUtils.isBlank(name);
    }
}
