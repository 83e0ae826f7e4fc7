package org.talleto.repo.migration.mappers;

import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.repo.RepoDetailsType;

/**
 * Maps a release bundles repository descriptor as a local one of the release bundle kind.
 */
public class ReleaseBundleRepositoryDescriptorMapper extends LocalRepositoryDescriptorMapper<ReleaseBundlesRepoDescriptor> {

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.RELEASE_BUNDLE;
    }
}
