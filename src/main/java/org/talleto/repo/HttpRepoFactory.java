/*
 * Contract for creating a remote HTTP repository of one repo type, which getRepoType reports.
 */
package org.talleto.repo;

import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;

public interface HttpRepoFactory {

    HttpRepo build(RemoteRepoConfig remoteRepoConfig, HttpRepoDescriptor repoDescriptor, RemoteRepo oldRemoteRepo);

    RepoType getRepoType();

}
