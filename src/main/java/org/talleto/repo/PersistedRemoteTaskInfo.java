/*
 * An immutable record of a remote task's sha1, repository key, creation time and failure count.
 */
package org.talleto.repo;

public record PersistedRemoteTaskInfo(String sha1, String repoKey, long creationTime, int failuresCount) {}
