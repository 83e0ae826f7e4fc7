// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.metric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of one SQL text: how often it ran and its total execution time in milliseconds.
 */
public class MetricSqlQuery {

    private final String sql;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalTime = new AtomicLong();

    public MetricSqlQuery(String sql) {
        this.sql = sql;
    }

    void record(long durationMillis) {
        count.incrementAndGet();
        totalTime.addAndGet(durationMillis);
    }

    /**
     * A copy that no later execution changes.
     */
    MetricSqlQuery snapshot() {
        MetricSqlQuery copy = new MetricSqlQuery(sql);
        copy.count.set(count.get());
        copy.totalTime.set(totalTime.get());
        return copy;
    }

    public String getSql() {
        return sql;
    }

    public long getCount() {
        return count.get();
    }

    public long getTotalTime() {
        return totalTime.get();
    }

    @Override
    public String toString() {
        return "MetricSqlQuery{count=" + count + ", totalTime=" + totalTime + ", sql='" + sql + "'}";
    }
}
