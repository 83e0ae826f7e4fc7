/*
 * Starts a program of its own with a default query limit below one a second. It runs a query,
 * saves a config with 1000 default permits, and then checks through the metrics that later queries
 * are charged and that the new permits are in force.
 */
package org.talleto.throttling.qrl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.DEFAULT;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throttling.qrl.metrics.QueryRateLimiterMetricProvider;

/**
 * Settings that give no permit a second make the limiters fail to build at start: the program
 * still starts and queries run unthrottled until a config that builds them is saved.
 */
class QueryRateLimiterStartTest {

    @Test
    void limitersThatFailToBuildAtStartLeaveQueriesRunningUntilAValidConfig(@TempDir File homeDir) throws Exception {
        // 50 permits over 60000 ms is about 0.83 a second. The try-with-resources closes the
        // program and drops its database even when an assert fails.
        try (TestProgram program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.qrlEnabled=true
                        artifactory.qrlDefaultPermitsPerTimeFrame=50
                        artifactory.qrlDefaultTimeFrameMillis=60000
                        """);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })) {
            ArtifactoryJdbcHelper jdbc = program.bean(ArtifactoryJdbcHelper.class);
            // This query runs while no limiter has been built.
            try (ResultSet rs = jdbc.executeSelectForSmallResults("SELECT 1")) {
                assertTrue(rs.next());
            }
            QueryRateLimiterServiceImpl qrl = program.bean(QueryRateLimiterServiceImpl.class);
            // Saving this config builds the limiters; the last assert checks that its 1000 permits
            // are in force.
            qrl.updateConfig(new RateLimiterConfig(new HashSet<>(Set.of(new RateLimiterSettings(DEFAULT, 1000, 1000, null)))));
            // Metrics are collected once before and once after the query, so the count read below
            // is the one taken after it.
            qrl.collectMetrics();
            try (ResultSet rs = jdbc.executeSelectForSmallResults("SELECT 1")) {
                assertTrue(rs.next());
            }
            qrl.collectMetrics();
            long queries = program.bean(QueryRateLimiterMetricProvider.class).collect().stream()
                    .filter(m -> m.getName().equals("queries") && "default".equals(m.getLabels().get("qrl_type")))
                    .findFirst().orElseThrow().getValue().longValue();
            // Other threads of the program may query too, hence at least one rather than an exact
            // count.
            assertTrue(queries >= 1, "queries charged after the valid config: " + queries);
            assertEquals(1000, qrl.getConfig().rlSettings().stream().filter(s -> s.getRlType() == DEFAULT)
                    .findFirst().orElseThrow().getPermitsPerTimeFrame());
        }
    }
}
