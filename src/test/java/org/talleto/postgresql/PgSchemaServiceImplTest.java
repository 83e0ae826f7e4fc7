/*
 * Starts the program with metrics and PostgreSQL schema metrics switched on and one tracked index
 * name. It checks that no index-size gauge is registered and that a manual run of the metrics job
 * yields null in this setup. The DAO is still shown to read index sizes from the database catalog.
 * The start callback writes the properties file into the etc directory before the program reads
 * it.
 */
package org.talleto.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.postgresql.job.PgSchemaMetricsJob;
import org.talleto.postgresql.service.PgSchemaService;
import org.talleto.storage.db.postgresql.dao.PgSchemaDao;
import org.talleto.storage.db.postgresql.entity.IndexSizeEntity;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

class PgSchemaServiceImplTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The callback receives the etc directory; the checked IOException is wrapped because the
        // lambda cannot throw it.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.metrics.enabled=true
                        artifactory.pg.schema.metrics.enabled=true
                        artifactory.pgSchemaMetricsTrackedIndexes=build_dependencies_md5_idx
                        """);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void indexMetricsAreCollectedOnlyOnTheCloudServiceWhileTheCatalogGivesTheSizes() throws Exception {
        // Fetching the bean makes sure the service exists before the meter registry is inspected.
        program.bean(PgSchemaService.class);
        assertNull(program.bean(MeterRegistry.class).find("artifactory.pg.index.size").gauge(), "not the cloud service");
        assertNull(ManualJobRun.run(program, PgSchemaMetricsJob.class));

        // Two names are requested but the unknown one is ignored, so one entry comes back: the
        // tracked index on table build_dependencies, with a positive size.
        Set<IndexSizeEntity> sizes = program.bean(PgSchemaDao.class).getIndexSizes(Set.of("build_dependencies_md5_idx", "no_such_idx"));
        assertEquals(1, sizes.size());
        IndexSizeEntity size = sizes.iterator().next();
        assertEquals("build_dependencies", size.tableName());
        assertTrue(size.indexSize() > 0);
    }
}
