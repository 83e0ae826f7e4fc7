package org.talleto.api.callhome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named group of usage attributes for the call-home report; groups nest.
 */
@Getter
@Setter
@NoArgsConstructor
public class FeatureGroup {
    protected String name;
    protected Map<String, Object> attributes;
    protected List<FeatureGroup> features;

    public FeatureGroup(String name) {
        this.name = name;
    }

    /**
     * Adds a nested group.
     */
    public void addFeature(FeatureGroup feature) {
        if (features == null) {
            features = new ArrayList<>();
        }
        features.add(feature);
    }

    /**
     * Sets an attribute; a later value of the same name replaces the earlier one. Null values are
     * kept.
     */
    public void addFeatureAttribute(String attributeName, Object value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<>();
        }
        attributes.put(attributeName, value);
    }

    /**
     * Sets each attribute of the map, keeping the other attributes.
     */
    public void setFeatureAttribute(Map<String, ?> featureAttributes) {
        if (attributes == null) {
            attributes = new LinkedHashMap<>();
        }
        attributes.putAll(featureAttributes);
    }
}
