package org.talleto.storage;

import jakarta.annotation.Nullable;

import org.talleto.repo.RepoPath;

/**
 * A binary that garbage collection may delete.
 *
 * @param repoPath the item that last referenced the binary, null when unknown
 * @param length   the binary's length in bytes
 */
public record GCCandidate(@Nullable RepoPath repoPath, String sha1, String sha2, String md5, long length) {
}
