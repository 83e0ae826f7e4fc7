package org.talleto.storage.db.event.service.metadata.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The package version entity that the metadata providers fill for the metadata server: package id, name,
 * version and package type.
 */
@Data
@NoArgsConstructor
public class MutableMetadataEntityBOM {
    private String pkgid;
    private String name;
    private String version;
    private String packageType;
}
