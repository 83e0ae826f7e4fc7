// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.metric;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Execution statistics per SQL text of one {@link MetricsDataSource}.
 */
public class DatabaseMetrics {

    /**
     * How many queries {@link #topQueriesByTotalTime()} returns.
     */
    public static final int TOP_QUERIES = 10;

    private static final Comparator<MetricSqlQuery> BY_TOTAL_TIME_DESC = Comparator
            .comparingLong(MetricSqlQuery::getTotalTime).reversed()
            .thenComparing(MetricSqlQuery::getSql);

    private final Map<String, MetricSqlQuery> queries = new ConcurrentHashMap<>();

    void record(String sql, long durationMillis) {
        queries.computeIfAbsent(sql, MetricSqlQuery::new).record(durationMillis);
    }

    /**
     * The queries with the longest total execution time, longest first, as a snapshot.
     */
    public SortedSet<MetricSqlQuery> topQueriesByTotalTime() {
        TreeSet<MetricSqlQuery> sorted = new TreeSet<>(BY_TOTAL_TIME_DESC);
        for (MetricSqlQuery query : queries.values()) {
            sorted.add(query.snapshot());
            if (sorted.size() > TOP_QUERIES) {
                sorted.pollLast();
            }
        }
        return sorted;
    }
}
