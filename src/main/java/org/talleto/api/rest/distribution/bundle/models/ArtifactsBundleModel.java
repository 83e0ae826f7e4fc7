package org.talleto.api.rest.distribution.bundle.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A release bundle's stored record as the delete flow sees it: its database id, name, version,
 * transaction status, bundle type and the repository that stores it.
 */
@Getter
@AllArgsConstructor
public class ArtifactsBundleModel {
    private long id;
    private String name;
    private String version;
    private String status;
    private String type;
    private String storingRepo;
}
