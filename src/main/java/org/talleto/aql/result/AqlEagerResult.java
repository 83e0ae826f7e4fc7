package org.talleto.aql.result;

import java.util.List;

/**
 * All rows of a query, read at once.
 *
 * @param <T> the row type of the query's domain
 */
public class AqlEagerResult<T> {

    private final List<T> results;

    public AqlEagerResult(List<T> results) {
        this.results = List.copyOf(results);
    }

    public List<T> getResults() {
        return results;
    }

    public int getSize() {
        return results.size();
    }
}
