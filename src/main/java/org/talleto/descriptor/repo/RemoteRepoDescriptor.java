package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Base of the descriptors of remote repositories: the upstream and its VCS settings.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class RemoteRepoDescriptor extends RealRepoDescriptor {
    private String url;
    private VcsConfiguration vcs;
}
