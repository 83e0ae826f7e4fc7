/*
 * Checks that the database metric providers read from the started program's own data source. A
 * slow query runs three times through the JDBC helper. The pool gauges must then show the
 * configured limits, and the slow-query provider must report one count metric equal to three for
 * that query.
 */
package org.talleto.metrics.framework.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jfrog.metrics.model.Metric;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;

class DatabaseMetricProvidersTest {

    @Test
    void poolGaugesAndQueryTimingsComeFromTheProgramsDataSource(@TempDir File homeDir) throws Exception {
        try (TestProgram program = TestProgram.start(homeDir)) {
            // The newline and indentation are deliberate: the filter below matches a single-spaced
            // form, so the provider's query label is expected to collapse this whitespace.
            String sql = "SELECT count(*)\n    FROM configs, pg_sleep(0.3)"; // slow enough to rank among the slowest
            for (int i = 0; i < 3; i++) {
                try (ResultSet ignored = program.bean(ArtifactoryJdbcHelper.class).executeSelectForSmallResults(sql)) {
                    assertTrue(ignored.next());
                }
            }
            Map<String, Number> pool = program.bean(DatabaseConnectionMetricProvider.class).collect().stream()
                    .collect(Collectors.toMap(Metric::getName, Metric::getValue));
            assertEquals(20, pool.get("max_active").intValue());
            assertEquals(1, pool.get("min_idle").intValue());
            List<Metric> counts = program.bean(SlowQueriesMetricsProvider.class).collect().stream()
                    .filter(metric -> "SELECT count(*) FROM configs, pg_sleep(0.3)".equals(metric.getLabels().get("query")))
                    .filter(metric -> metric.getName().contains("count")).toList();
            // Exactly one count metric must match, so the three runs are grouped under one query
            // label rather than reported separately.
            assertEquals(1, counts.size());
            assertEquals(3L, counts.getFirst().getValue().longValue());
        }
    }
}
