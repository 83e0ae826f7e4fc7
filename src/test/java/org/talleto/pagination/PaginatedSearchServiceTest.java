/*
 * Tests two paginating search services against an in-memory source of records 0 to 49 that logs
 * every requested limit. Both the plain service and the adaptive service, which grows its fetches,
 * must fill a page with records that pass a filter and report the offset to resume from.
 */
package org.talleto.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jfrog.build.api.rest.BuildsSearchFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class PaginatedSearchServiceTest {
    final List<Long> limits = new ArrayList<>();
    /**
     * Records 0..49, at most 10 per fetch.
     */
    final Function<BuildsSearchFilter, List<Long>> source = filter -> {
        limits.add(filter.getLimit());
        // Each fetch returns at most 10 records and stops at 50. An offset past 50 gives an empty
        // range.
        return LongStream.range(filter.getOffset(), Math.min(50, filter.getOffset() + Math.min(10, filter.getLimit())))
                .boxed().toList();
    };

    static BuildsSearchFilter page(long offset, long limit) {
        BuildsSearchFilter filter = new BuildsSearchFilter();
        filter.setOffset(offset);
        filter.setLimit(limit);
        return filter;
    }

    @Test
    void simplePagingFillsThePageFromFilteredFetchesAndGivesTheNextOffset() {
        PagedResult<Long> result = new SimplePaginatedSearchService<>(source, n -> n % 3 == 0).search(page(5, 4));
        assertEquals(List.of(6L, 9L, 12L, 15L), result.data());
        assertEquals(16, result.offset());
        PagedResult<Long> last = new SimplePaginatedSearchService<>(source, n -> n % 3 == 0).search(page(45, 4));
        assertEquals(List.of(45L, 48L), last.data());
        assertEquals(50, last.offset());
    }

    @Test
    void adaptivePagingDoublesTheFetchUpToItsMaximum() {
        PagedResult<Long> result = new AdaptivePaginatedSearchService<>(source, 8, n -> n % 7 == 0).search(page(0, 3));
        assertEquals(List.of(0L, 7L, 14L), result.data());
        assertEquals(15, result.offset());
        // The fetches are 3 (records 0..2, keeps 0), then 6 (3..8, keeps 7), then 12 capped at 8
        // (9..16, keeps 14). The offset 15 follows the last kept record, not the end of the fetch.
        assertEquals(List.of(3L, 6L, 8L), limits);
        assertEquals(List.of(), new AdaptivePaginatedSearchService<>(source, 8).search(page(60, 3)).data());
    }
}
