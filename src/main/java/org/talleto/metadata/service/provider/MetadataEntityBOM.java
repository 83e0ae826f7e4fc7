package org.talleto.metadata.service.provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;

/**
 * The package version entity with what the providers read beside id, name, version and type: description,
 * tags, user properties, architecture and distribution, where the version lies (repository, lead file) and its
 * files and downloads.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MetadataEntityBOM extends MutableMetadataEntityBOM {
    private String description;
    private Set<String> tags = new LinkedHashSet<>();
    private Map<String, List<String>> userProperties = new LinkedHashMap<>();
    private String architecture;
    private String distribution;
    private String repoKey;
    private String repoType;
    private String leadFilePath;
    private Long modified;
    private Long downloadCount;
    private List<FileEntry> files = new ArrayList<>();

    /**
     * A file of the version.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileEntry {
        private String name;
        private long length;
        private boolean lead;
        private String sha1;
        private String sha256;
        private String md5;
    }
}
