package org.talleto.descriptor.repo;

import lombok.Data;

/**
 * Base of the repository descriptors: the settings every repository kind has.
 */
@Data
public abstract class RepoBaseDescriptor implements RepoDescriptor {
    private String key;
    private RepoType type = RepoType.Generic;
    private String description;
    private String notes;
    private String includesPattern = "**/*";
    private String excludesPattern;
    private RepoLayout repoLayout;
    private KeyPairDescriptor primaryKeyPairDescriptor;
    private KeyPairDescriptor secondaryKeyPairDescriptor;
    /**
     * Time to live of the signed URLs of the repository (seconds).
     */
    private int signedUrlTtl;
}
