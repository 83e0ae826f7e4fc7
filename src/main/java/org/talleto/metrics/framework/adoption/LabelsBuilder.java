/*
 * Builds the label map for adoption samples through chained calls, each of which puts one fixed
 * key, with "true" for the admin, api and ui flags. Putting the same key again overwrites it, and
 * with merges a whole map over existing keys. build returns the builder's own map, not a copy, so
 * any further call on the same builder changes a map already handed out. Because it is a HashMap,
 * labels carry no order.
 */
package org.talleto.metrics.framework.adoption;

import java.util.HashMap;
import java.util.Map;

public class LabelsBuilder {

    private static final String ENTITY_KEY = "entity";
    private static final String SUB_FEATURE_KEY = "subfeature";
    private static final String ADMIN_KEY = "admin";
    private static final String API_KEY = "api";
    private static final String UI_KEY = "ui";
    private static final String DETAILS_KEY = "details";

    private final Map<String, String> labels = new HashMap<>();

    private LabelsBuilder() {
    }

    public static LabelsBuilder create() {
        return new LabelsBuilder();
    }

    public LabelsBuilder admin() {
        labels.put(ADMIN_KEY, "true");
        return this;
    }

    public LabelsBuilder api() {
        labels.put(API_KEY, "true");
        return this;
    }

    public LabelsBuilder ui() {
        labels.put(UI_KEY, "true");
        return this;
    }

    public LabelsBuilder entity(String entity) {
        labels.put(ENTITY_KEY, entity);
        return this;
    }

    public LabelsBuilder subFeature(String subFeature) {
        labels.put(SUB_FEATURE_KEY, subFeature);
        return this;
    }

    public LabelsBuilder details(String details) {
        labels.put(DETAILS_KEY, details);
        return this;
    }

    /**
     * Entries from the given map replace earlier values under the same keys; a null map throws.
     */
    public LabelsBuilder with(Map<String, String> labels) {
        this.labels.putAll(labels);
        return this;
    }

    public Map<String, String> build() {
        return labels;
    }

}
