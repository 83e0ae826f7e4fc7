package org.talleto.aql.api;

/**
 * One element of a query filter: a criterion or a group of criteria, for queries of type T.
 */
public interface AqlApiElement<T> {

    /**
     * Appends the element in the query language to the builder.
     */
    void toNative(StringBuilder out);
}
