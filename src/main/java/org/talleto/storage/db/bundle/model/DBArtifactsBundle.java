package org.talleto.storage.db.bundle.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of the release bundles table: id, name, version, status, type and the repository that stores it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBArtifactsBundle {
    private long id;
    private String name;
    private String version;
    private String status;
    private String type;
    private String storingRepo;
}
