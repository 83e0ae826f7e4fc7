/*
 * Management interface exposing a repository's key, artifact count and total artifact size.
 */
package org.talleto.repo.mbean;

public interface ManagedRepositoryMBean {
    String getRepositoryKey();

    long getArtifactsCount();

    long getArtifactsTotalSize();
}
