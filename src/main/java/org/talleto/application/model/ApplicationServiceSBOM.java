/*
 * Immutable data for one package version reported for an application; packageVersion alone may be
 * null.
 */
package org.talleto.application.model;

import jakarta.annotation.Nonnull;

import java.util.Map;

public record ApplicationServiceSBOM(@Nonnull String applicationKey,
                                     @Nonnull String packageType,
                                     @Nonnull String packageName,
                                     String packageVersion,
                                     @Nonnull Map<String, String> props) {
    /**
     * Joins with underscores: type npm, name lodash, version 1.0 gives "npm_lodash_1.0"; a null
     * version becomes "null".
     */
    public String getPackageDetails() {
        return String.join("_", packageType, packageName, packageVersion);
    }
}
