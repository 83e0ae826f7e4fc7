package org.talleto.descriptor.repo;

/**
 * The Docker registry API version of a repository.
 */
public enum DockerApiVersion {
    V1, V2
}
