package org.talleto.release.bundle;

import lombok.experimental.UtilityClass;

/**
 * Constants naming the different actors that perform operations within the release bundle service layer:
 * an external user, the distribution service and the retention service.
 */
@UtilityClass
public final class ReleaseBundleActors {
    /**
     * Each value is its constant's name in lower case; keep that pattern for new actors.
     */
    public static final String EXTERNAL_USER = "external_user";
    public static final String DISTRIBUTION_SERVICE = "distribution_service";
    public static final String RETENTION_SERVICE = "retention_service";
}
