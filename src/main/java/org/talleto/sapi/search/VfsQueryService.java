package org.talleto.sapi.search;

/**
 * Creates queries on the stored items.
 */
public interface VfsQueryService {

    VfsQuery createQuery();
}
