/*
 * Declares one update operation on a repository resource that reports its result as a boolean.
 */
package org.talleto.service;

import org.talleto.fs.RepoResource;
import org.springframework.stereotype.Service;

@Service
public interface RemotePropertiesService {

    boolean update(RepoResource res);
}
