/*
 * Holds the parsed parts of a git-lfs-authenticate command. blobDigest is null when no digest was
 * given.
 */
package org.talleto.security.ssh.model;

public record GitLfsCommandDetails(String repoKey, String operation, String blobDigest) { }
