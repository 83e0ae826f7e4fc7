package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The descriptor of the cache ("key-cache") of a remote repository.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LocalCacheRepoDescriptor extends LocalRepoDescriptor {
    /**
     * The remote repository it caches.
     */
    private RemoteRepoDescriptor remoteRepo;

    @Override
    public boolean isCache() {
        return true;
    }
}
