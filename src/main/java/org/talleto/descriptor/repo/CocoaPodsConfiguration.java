package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The CocoaPods settings of a remote repository: the specs repository and CDN URLs.
 */
@Data
@NoArgsConstructor
public class CocoaPodsConfiguration implements Descriptor {
    private String cocoaPodsSpecsRepoUrl;
    private String cocoaPodsCdnUrl;
    private VcsGitConfiguration specRepoProvider;
}
