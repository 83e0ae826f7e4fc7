package org.talleto.sapi.search;

/**
 * The rows a query returned.
 */
public interface VfsQueryResult {

    /**
     * @return the number of returned rows
     */
    long getCount();

    Iterable<VfsQueryRow> getAllRows();
}
