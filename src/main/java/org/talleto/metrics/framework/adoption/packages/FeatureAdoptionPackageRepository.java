package org.talleto.metrics.framework.adoption.packages;

import org.talleto.api.metrics.FeatureAdoptionFeature;

/**
 * Represents all the package types that have adoption metrics.
 *
 */
public enum FeatureAdoptionPackageRepository {
    PUB_REPOSITORY("pub", FeatureAdoptionFeature.PUB_REPOSITORY),
    SWIFT_REPOSITORY("swift", FeatureAdoptionFeature.SWIFT_REPOSITORY),
    TERRAFORM_BACKEND_REPOSITORY("terraformbackend", FeatureAdoptionFeature.TERRAFORM_BACKEND_REPOSITORY),
    TERRAFORM_REPOSITORY("terraform", FeatureAdoptionFeature.TERRAFORM_REPOSITORY);

    /**
     * This is the repository type string matched by fromType, while feature is the adoption
     * feature reported for it.
     */
    private final String type;
    private final FeatureAdoptionFeature feature;

    FeatureAdoptionPackageRepository(String type, FeatureAdoptionFeature feature) {
        this.type = type;
        this.feature = feature;
    }

    public FeatureAdoptionFeature feature() {
        return this.feature;
    }

    /**
     * Finds the feature adoption package repository matching the given type, ignoring case.
     *
     * @param type Repository type to look up.
     * @return the matching value, or null if none matches.
     */
    public static FeatureAdoptionPackageRepository fromType(String type) {
        // Checks constants in declaration order and returns the first whose type equals the
        // argument, ignoring case. For example, "Terraform" gives TERRAFORM_REPOSITORY. The
        // argument must not be null, because equalsIgnoreCase is called on it.
        for (FeatureAdoptionPackageRepository featureAdoptionPackageRepo : FeatureAdoptionPackageRepository.values()) {
            if (type.equalsIgnoreCase(featureAdoptionPackageRepo.type)) {
                return featureAdoptionPackageRepo;
            }
        }
        // Types without adoption metrics give null, so callers must check for it.
        return null;
    }
}
