package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The config of a repository whose content is stored here: local, federated, release bundle or
 * the cache of a remote repository.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class LocalConfig extends RealRepoConfig {
}
