package org.talleto.common.repo;

/**
 * The kind and package type of a repository, as handed to the package handlers.
 */
public record RepoInfo(RepoType repoType, PackageType packageType) {
}
