package org.talleto.api.metrics;

/**
 * What was done with an adopted feature.
 */
public enum FeatureAdoptionAction {
    REGISTERED("registered");

    private final String action;

    FeatureAdoptionAction(String action) {
        this.action = action;
    }

    /**
     * @return the action name reported in the adoption metrics
     */
    public String action() {
        return action;
    }
}
