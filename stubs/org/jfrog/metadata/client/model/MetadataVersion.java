// Stand-in for the outside metadata server client library: the members this program calls.
package org.jfrog.metadata.client.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A version of a package: its name, qualifiers, tags, user properties, the repositories it is in and its files.
 */
@Data
@NoArgsConstructor
public class MetadataVersion {
    private String pkgid;
    private String name;
    private Long modified;
    private List<Qualifier> qualifiers = new ArrayList<>();
    private Set<MetadataVersionTagEntity> tags = new LinkedHashSet<>();
    private List<UserProperty> userProperties = new ArrayList<>();
    private List<MetadataVersionRepo> repos = new ArrayList<>();
    private List<MetadataFile> files = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Qualifier {
        private String name;
        private String value;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserProperty {
        private String name;
        private List<String> values;
    }
}
