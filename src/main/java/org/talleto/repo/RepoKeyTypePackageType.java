package org.talleto.repo;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.talleto.descriptor.repo.RepoType;

/**
 * Represents Information about repo key, type and package type
 */
@Data
@AllArgsConstructor
public class RepoKeyTypePackageType {

    private String repoKey;
    private String type;
    /**
     * Typed as RepoType, while type above is a plain string.
     */
    private RepoType packageType;
}
