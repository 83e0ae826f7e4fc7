package org.talleto.storage.db.event.service.metadata.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metadata event of a package version: the key of the application the version belongs to (blank when none)
 * and the application's properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataEvent {
    private String applicationKey;
    private Map<String, String> applicationProperties;
}
