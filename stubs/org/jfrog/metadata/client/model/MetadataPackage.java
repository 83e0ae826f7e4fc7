// Stand-in for the outside metadata server client library: the members this program calls.
package org.jfrog.metadata.client.model;

import java.util.List;

/**
 * A package as the metadata server keeps it: id ({@code <type>://<name>}), descriptive data and its versions.
 */
public interface MetadataPackage {

    String getPkgid();

    String getName();

    String getDescription();

    String getPackageType();

    float getRating();

    String getIssuesUrl();

    List<License> getLicenses();

    List<MetadataVersion> getVersions();

    /**
     * Last modification, epoch millis.
     */
    Long getModified();

    /**
     * A license of a package.
     */
    interface License {
        String getName();
    }
}
