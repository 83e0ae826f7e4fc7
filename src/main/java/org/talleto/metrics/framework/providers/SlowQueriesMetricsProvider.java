/*
 * Turns the slowest database queries into labelled metrics. collect asks getSlowQueriesList for
 * the queries ranked by total time, which are only available when the data source wraps a
 * MetricsDataSource. For each query it emits an average duration and an execution count, both
 * labelled with the query text flattened to one line. When no ranked set can be obtained, collect
 * returns an empty list rather than failing.
 */
package org.talleto.metrics.framework.providers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.talleto.metrics.MetricsUtil;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.storage.metric.DatabaseMetrics;
import org.jfrog.storage.metric.MetricSqlQuery;
import org.jfrog.storage.metric.MetricsDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SlowQueriesMetricsProvider implements MetricProvider {

    private static final Logger log = LoggerFactory.getLogger(SlowQueriesMetricsProvider.class);

    private ArtifactoryJdbcHelper jdbcHelper;

    @Autowired
    public SlowQueriesMetricsProvider(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public String getName() {
        return "jfrt_slow_queries";
    }

    @Override
    public String getDescription() {
        return "Artifactory Slow Queries";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return 0;
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        SortedSet<MetricSqlQuery> queriesList = getSlowQueriesList();
        if (null != queriesList) {
            queriesList.forEach(q -> {
                Map<String, Object> labels = new HashMap<>();
                // Strips each line's leading indentation and joins the lines with single spaces,
                // so "SELECT *\n    FROM t" becomes the label "SELECT * FROM t".
                labels.put("query", q.getSql().lines().map(String::stripLeading).collect(Collectors.joining(" ")));
                long duration = q.getTotalTime();
                long count = q.getCount();
                try {
                    // The reported duration is the integer average of total time per execution,
                    // e.g. a total of 10 over 4 runs gives 2. A zero count makes the division
                    // throw before either metric is added, so that query is skipped and only
                    // logged at debug level.
                    MetricsUtil.addMetricWithLabelsToList(metrics, labels, "duration", Metric.MetricType.SECONDS,
                            "Time taken for query ", duration / count);
                    MetricsUtil.addMetricWithLabelsToList(metrics, labels, "count", Metric.MetricType.COUNTER,
                            "Number of times query has been executed ", count);
                } catch (ArithmeticException e) {
                    log.debug("Arithmetic Exception: slow query duration: {}, slow query count: {}", duration, count);
                }
            });
        }
        return metrics;
    }

    private SortedSet<MetricSqlQuery> getSlowQueriesList(){
        SortedSet<MetricSqlQuery> queriesList=null;
        try {
            // Only a data source wrapping MetricsDataSource carries query statistics; otherwise
            // the result stays null and collect emits nothing.
            if (jdbcHelper.getDataSource().isWrapperFor(MetricsDataSource.class)) {
                log.trace("Collecting slow db query metrics from MetricsDataSource..");
                MetricsDataSource metricsDataSource = jdbcHelper.getDataSource().unwrap(MetricsDataSource.class);
                DatabaseMetrics metrics = metricsDataSource.getMetrics();
                queriesList = metrics.topQueriesByTotalTime();
            }
        }catch (SQLException e){
            String message = "Unable to collect slow queries metrics using jdbchelper: ";
            // The SQLException is logged as an error and swallowed, so the method returns null
            // instead of propagating the failure.
            log.error("{}{}", message,e.getMessage(),e);
        }
        return queriesList;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }
}
