package org.talleto.update.md;

import org.jfrog.metadata.client.model.MetadataPackage;

/**
 * Helpers for the package ids of the metadata model, which have the form
 * {@code <package type>://<package name>}, for example {@code npm://lodash}.
 */
public final class MetadataConverterUtils {

    private static final String PKGID_SEPARATOR = "://";

    private MetadataConverterUtils() {
    }

    /**
     * Splits the package id into its unique key parts.
     *
     * @return {@code [type, name]} for a well-formed id; a single element (the whole id, or null when
     *         the package has no id) otherwise
     */
    public static String[] getPackageUniqueKey(MetadataPackage metadataPackage) {
        String pkgid = metadataPackage.getPkgid();
        if (pkgid == null) {
            return new String[]{null};
        }
        int separator = pkgid.indexOf(PKGID_SEPARATOR);
        if (separator <= 0 || separator + PKGID_SEPARATOR.length() >= pkgid.length()) {
            return new String[]{pkgid};
        }
        return new String[]{pkgid.substring(0, separator), pkgid.substring(separator + PKGID_SEPARATOR.length())};
    }
}
