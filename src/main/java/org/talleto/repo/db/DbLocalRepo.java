package org.talleto.repo.db;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.model.RealRepoConfig;
import org.talleto.repo.LocalRepo;

/**
 * A repository whose content is kept in the database and the binary store: local, federated and
 * cache repositories.
 */
public abstract class DbLocalRepo<T extends LocalRepoDescriptor, C extends RealRepoConfig> implements LocalRepo<T, C> {
}
