package org.talleto.pagination;

import com.jfrog.build.api.rest.BuildsSearchFilter;

import jakarta.annotation.Nonnull;

/**
 * PaginatedSearchService is an interface that defines the methods for a paginated search service.
 *
 * @param <T> The type of results to be returned
 */
public interface PaginatedSearchService<T> {

    /**
     * Fetches a page of data matching the search filter request.
     *
     * @param searchFilter - Build searchFilter request
     * @return - PagedResult, contains the data and offset for the next request
     */
    @Nonnull
    PagedResult<T> search(@Nonnull BuildsSearchFilter searchFilter);
}
