/*
 * Carries a repository key, path and the SHA-1 and sha2 checksums as one immutable value.
 */
package org.talleto.engine;

public record ChecksumDeployTokenExtension(String repoKey, String repoPath, String sha1, String sha2) {
}
