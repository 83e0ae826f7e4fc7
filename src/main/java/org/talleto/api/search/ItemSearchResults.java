package org.talleto.api.search;

import java.util.List;

/**
 * The results of a search, with the number of matches found (which may exceed the returned
 * results when a limit applied).
 */
public class ItemSearchResults<T> {

    private final List<T> results;
    private final long fullResultsCount;

    public ItemSearchResults(List<T> results, long fullResultsCount) {
        this.results = results;
        this.fullResultsCount = fullResultsCount;
    }

    public List<T> getResults() {
        return results;
    }

    public long getFullResultsCount() {
        return fullResultsCount;
    }
}
