package org.talleto.sapi.search;

/**
 * The kind of items a query returns.
 */
public enum VfsQueryResultType {
    FILE,
    FOLDER
}
