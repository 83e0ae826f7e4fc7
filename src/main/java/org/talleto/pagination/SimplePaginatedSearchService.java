package org.talleto.pagination;

import com.google.common.collect.Lists;
import com.jfrog.build.api.rest.BuildsSearchFilter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.NonNull;

/**
 * The Simple Paginated Search Service is a search service, supports paging with offset
 * using simple queries with limit. Allowing offset gaps based on data filters.
 * <p>
 * Use case: Wrap search functions, that have result size limit, allowing paging over large
 * result sets.
 * <p>
 * If itemFilter is supplied, it will be used to filter the fetched page.
 *
 * @param <T> The type of results to be returned
 */
public class SimplePaginatedSearchService<T> implements PaginatedSearchService<T> {

    /**
     * A function to use when fetching data, should return list of T matching the offset and limit
     */
    @NonNull
    private final Function<BuildsSearchFilter, List<T>> searchFunction;

    @Nullable
    private final Predicate<T> itemFilter;

    /**
     * Builds a service with no item filter, so every fetched item is kept.
     */
    public SimplePaginatedSearchService(@NonNull Function<BuildsSearchFilter, List<T>> searchFunction) {
        this(searchFunction, null);
    }

    public SimplePaginatedSearchService(@NonNull Function<BuildsSearchFilter, List<T>> searchFunction, @Nullable Predicate<T> itemFilter) {
        this.searchFunction = searchFunction;
        this.itemFilter = itemFilter;
    }

    /**
     * Fetches data until enough data is returned to fill requested page.
     * <p>
     * Implementation of @link{PaginatedSearchService}
     *
     * @param searchFilter - Build searchFilter request
     * @return - PagedResult, contains the data and offset for the next request
     */
    @Override
    @Nonnull
    public PagedResult<T> search(@Nonnull BuildsSearchFilter searchFilter) {
        long recordsLimit = searchFilter.getLimit();
        long recordsOffset = searchFilter.getOffset();
        List<T> dataToReturn = Lists.newArrayList();

        // The filter's limit is never changed, so each round fetches the requested page size. Only
        // an empty fetch or a full page ends the loop; a short fetch does not.
        while (dataToReturn.size() < recordsLimit) {
            // Mutates the caller's filter, which keeps the last offset used after return.
            searchFilter.setOffset(recordsOffset);
            List<T> fetchedData = searchFunction.apply(searchFilter);
            if (fetchedData.isEmpty()) {
                break;
            }
            for (T fetchedItem : fetchedData) {
                // Advances past filtered-out items too. This leaves offset gaps relative to the
                // returned data.
                recordsOffset++;
                if (itemFilter == null || itemFilter.test(fetchedItem)) {
                    dataToReturn.add(fetchedItem);
                }
                if (dataToReturn.size() >= recordsLimit) {
                    break;
                }
            }
        }

        // offset points just past the last consumed item, ready for the next request.
        return PagedResult.<T>builder()
                .data(dataToReturn)
                .offset(recordsOffset)
                .build();
    }
}
