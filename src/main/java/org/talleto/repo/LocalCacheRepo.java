package org.talleto.repo;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.model.LocalCacheRepoConfig;

/**
 * The cache ("&lt;key&gt;-cache") of a remote repository: stores what the remote repository
 * downloaded.
 */
public interface LocalCacheRepo extends LocalRepo<LocalCacheRepoDescriptor, LocalCacheRepoConfig> {
}
