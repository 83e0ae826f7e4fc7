package org.talleto.api.metrics;

/**
 * Features whose adoption is reported.
 */
public enum FeatureAdoptionFeature {
    COLD_STORAGE("cold_storage"),
    FEDERATED_REPO("federated_repository"),
    PUB_REPOSITORY("pub_repository"),
    SWIFT_REPOSITORY("swift_repository"),
    TERRAFORM_REPOSITORY("terraform_repository"),
    TERRAFORM_BACKEND_REPOSITORY("terraform_backend_repository");

    private final String featureName;

    FeatureAdoptionFeature(String featureName) {
        this.featureName = featureName;
    }

    /**
     * @return the feature name reported in the adoption metrics
     */
    public String featureName() {
        return featureName;
    }
}
