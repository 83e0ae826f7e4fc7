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
 * The Adaptive Paginated Search Service is a search service that adaptively fetches data in
 * increasing fetch limit size until it fetches enough data to fill the entire page or until the
 * search filter cannot return any more data.
 * <p>
 * Since the API could easily apply filters on the data as well, the AdaptivePaginatedSearchService
 * would adjust the partial page size accordingly.
 * <p>
 * If itemFilter is non-null, it will be used to filter the fetched page
 *
 * @param <T> The type of results to be returned
 */
public class AdaptivePaginatedSearchService<T> implements PaginatedSearchService<T> {

    /**
     * A function to use when fetching data, should return list of T matching the offset and limit
     */
    @NonNull
    private final Function<BuildsSearchFilter, List<T>> searchFunction;

    /**
     * Maximum fetch limit, each time page is not fetched, the fetch limit and fetch offset are adjusted, bounded to this maximum.
     */
    private final long maxFetchLimit;

    /**
     * Builds a service with no item filter, so every fetched item counts toward the page.
     */
    public AdaptivePaginatedSearchService(@NonNull Function<BuildsSearchFilter, List<T>> searchFunction, long maxFetchLimit) {
        this(searchFunction, maxFetchLimit, null);
    }

    /**
     * maxFetchLimit caps how large the per-round fetch limit may grow. If it is below the page
     * size, every round after the first fetches at most maxFetchLimit items.
     */
    public AdaptivePaginatedSearchService(@NonNull Function<BuildsSearchFilter, List<T>> searchFunction, long maxFetchLimit, @Nullable Predicate<T> itemFilter) {
        this.searchFunction = searchFunction;
        this.itemFilter = itemFilter;
        this.maxFetchLimit = maxFetchLimit;
    }

    /**
     * When null, every fetched item is kept.
     */
    @Nullable
    private final Predicate<T> itemFilter;

    /**
     * Adaptively fetches data in increasing fetch limit size until it fetches enough data to return
     * the entire page requested in search filter request or until it cannot return any more data.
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
        // The first round asks for exactly one page. Later rounds double the limit: page 10 with
        // maxFetchLimit 100 fetches 10, 20, 40, 80, then 100 per round.
        long fetchLimit = recordsLimit;
        List<T> dataToReturn = Lists.newArrayList();

        // Stops when the page is full or a fetch returns nothing. A limit of zero or less returns
        // an empty page with the offset unchanged.
        while (dataToReturn.size() < recordsLimit) {
            // Overwrites the caller's filter. After return it holds the last offset and fetch
            // limit used, not the requested ones.
            searchFilter.setOffset(recordsOffset);
            searchFilter.setLimit(fetchLimit);
            List<T> fetchedData = searchFunction.apply(searchFilter);
            if (fetchedData.isEmpty()) {
                break;
            }
            for (T fetchedItem : fetchedData) {
                // Counts every consumed item, including ones the filter drops. Items after the
                // break are not counted, so the next request fetches them again.
                recordsOffset++;
                if (itemFilter == null || itemFilter.test(fetchedItem)) {
                    dataToReturn.add(fetchedItem);
                }
                if (dataToReturn.size() >= recordsLimit) {
                    break;
                }
            }
            // Double the fetch limit for the next round, bounded to maxFetchLimit.
            fetchLimit = Math.min(fetchLimit * 2, maxFetchLimit);
        }

        // The offset is where the next page request should start.
        return PagedResult.<T>builder().data(dataToReturn).offset(recordsOffset).build();
    }
}
