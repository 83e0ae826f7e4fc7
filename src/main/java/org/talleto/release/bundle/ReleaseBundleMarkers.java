package org.talleto.release.bundle;

import lombok.experimental.UtilityClass;

/**
 * Constants for the markers used by the Release Bundle implementation.
 */
@UtilityClass
public final class ReleaseBundleMarkers {
    /**
     * The value is identical to the constant's name.
     */
    public static final String RELEASE_BUNDLE_AIR_GAP_MARKER = "RELEASE_BUNDLE_AIR_GAP_MARKER";
}
