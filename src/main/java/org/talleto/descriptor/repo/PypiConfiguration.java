package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The PyPI settings of a remote repository: the registry and its context paths.
 */
@Data
@NoArgsConstructor
public class PypiConfiguration implements Descriptor {
    private String pyPIRegistryUrl;
    private String packagesContextPath;
    private String repositorySuffix;
    private String indexContextPath;
}
