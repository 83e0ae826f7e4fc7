package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * A repository layout of the central configuration, referred to by its name: the path patterns
 * (with tokens such as [org], [module], [baseRev], [ext]) that artifacts and descriptors follow.
 */
@Data
@NoArgsConstructor
public class RepoLayout implements Descriptor {
    private String name;
    private String artifactPathPattern;
    private boolean distinctiveDescriptorPathPattern;
    private String descriptorPathPattern;
    private String folderIntegrationRevisionRegExp;
    private String fileIntegrationRevisionRegExp;
}
