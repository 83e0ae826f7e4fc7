// Stand-in for the outside metadata server client library: the members this program calls.
package org.jfrog.metadata.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MetadataPackageImpl implements MetadataPackage {
    private String pkgid;
    private String name;
    private String description;
    private String packageType;
    private float rating;
    private String issuesUrl;
    private List<License> licenses = new ArrayList<>();
    private List<MetadataVersion> versions = new ArrayList<>();
    private Long modified;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LicenseImpl implements License {
        private String name;
    }
}
