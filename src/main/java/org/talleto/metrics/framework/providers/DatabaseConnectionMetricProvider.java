/*
 * Reports four database connection-pool gauges by reaching the underlying `ArtifactoryDataSource`
 * through the `java.sql.Wrapper` unwrap chain of the JDBC helper's data source. The data source is
 * either wrapped in a `MetricsDataSource` or is directly an `ArtifactoryDataSource`. Any other
 * kind yields an empty list. A `SQLException` is logged, and whatever list was built up to that
 * point is returned. Results are reported continuously on a 60-second refresh.
 */
package org.talleto.metrics.framework.providers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.talleto.storage.db.init.ArtifactoryDataSource;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.storage.metric.MetricsDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.metrics.MetricsUtil.addMetricToList;

@Component
public class DatabaseConnectionMetricProvider implements MetricProvider {


    private static final Logger log = LoggerFactory.getLogger(DatabaseConnectionMetricProvider.class);
    private final ArtifactoryJdbcHelper jdbcHelper;

    @Autowired
    public DatabaseConnectionMetricProvider(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public String getName() {
        return "jfrt_db_connections";
    }

    @Override
    public String getDescription() {
        return "Artifactory Database Connection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // This is 60 seconds, or 60,000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }


    @Override
    public List<Metric> collect() {

        List<Metric> metrics = new ArrayList<>();
        try {
            ArtifactoryDataSource artifactoryDS = null;

            // The `MetricsDataSource` case is checked first because it may itself wrap an
            // `ArtifactoryDataSource`, which is then reached by unwrapping twice.
            if (jdbcHelper.getDataSource().isWrapperFor(MetricsDataSource.class)) {
                MetricsDataSource metricsDataSource = jdbcHelper.getDataSource().unwrap(MetricsDataSource.class);
                log.trace("Datasource is MetricsDatasource");
                if (metricsDataSource.isWrapperFor(ArtifactoryDataSource.class)) {
                    log.trace("MetricsDatasource is ArtifactoryDatasource wrapper");
                    artifactoryDS = jdbcHelper.getDataSource().unwrap(MetricsDataSource.class).unwrap(ArtifactoryDataSource.class);
                } else {
                    log.debug("Database source is MetricsDatasource. But not of ArtifactoryDatasource type, hence metrics won't be collected");
                }
            } else if (jdbcHelper.getDataSource().isWrapperFor(ArtifactoryDataSource.class)) {
                log.trace("Datasource is ArtifactoryDatasource");
                artifactoryDS = jdbcHelper.getDataSource().unwrap(ArtifactoryDataSource.class);
            } else {
                log.debug("Database source is neither ArtifactoryDatasource or MetricsDatasource. Hence metrics won't be collected");
            }

            // A null here means neither supported type was found, so the list stays empty.
            if (null != artifactoryDS) {
                addMetricToList(metrics, "active", Metric.MetricType.GAUGE, "Total Active Connections",
                        artifactoryDS.getActiveConnectionsCount());

                addMetricToList(metrics, "idle", Metric.MetricType.GAUGE, "Total Idle Connections",
                        artifactoryDS.getIdleConnectionsCount());

                addMetricToList(metrics, "max_active", Metric.MetricType.GAUGE, "Total Max Active Connections",
                        artifactoryDS.getMaxActive());

                addMetricToList(metrics, "min_idle", Metric.MetricType.GAUGE, "Total Min Idle Connections",
                        artifactoryDS.getMinIdle());
            }


        } catch (SQLException e) {
            // The warning carries only the message, while the debug line also includes the stack
            // trace.
            log.warn("Unable to gather Database Connection Metrics {}", e.getMessage());
            log.debug("Unable to gather Database Connection Metrics {}", e.getMessage(), e);
        }
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // NA as ReportType is not DEDUPED
        return 0;
    }
}
