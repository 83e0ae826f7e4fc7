package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The descriptor of a local repository.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LocalRepoDescriptor extends RealRepoDescriptor {

    /**
     * @return true for the cache of a remote repository
     */
    public boolean isCache() {
        return false;
    }
}
