package org.talleto.common.resource;

/**
 * Something a download request resolved to: the repository key and the path inside it.
 */
public interface BaseResource {

    String getRepoKey();

    String getPath();
}
