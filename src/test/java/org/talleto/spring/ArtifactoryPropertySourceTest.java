/*
 * Starts a program whose etc directory holds both artifactory.properties and system.yaml, then
 * checks through the Spring Environment which source wins for each key and which conditional beans
 * are made with metrics on. The key artifactory.glue.both is set in both files and the yaml value
 * must win. artifactory.glue.properties is only in the properties file, and artifactory.glue.none
 * is in neither.
 */
package org.talleto.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.env.Environment;
import org.talleto.postgresql.service.PgSchemaService;
import org.talleto.test.TestProgram;
import org.talleto.workqueue.WorkQueueMetricMonitorService;

class ArtifactoryPropertySourceTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.metrics.enabled=true
                        artifactory.glue.both=from-properties
                        artifactory.glue.properties=from-properties
                        """);
                // The nested yaml keys artifactory, glue and both name the same
                // artifactory.glue.both key that the properties file sets.
                Files.writeString(new File(etc, "system.yaml").toPath(), "artifactory:\n  glue:\n    both: from-yaml\n");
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
    void propertiesComeFromSystemSettingsThenPropertiesFileThenDefaultsAndDecideConditionalBeans() {
        Environment environment = program.context().getEnvironment();
        assertEquals("from-yaml", environment.getProperty("artifactory.glue.both"));
        assertEquals("from-properties", environment.getProperty("artifactory.glue.properties"));
        // Neither file sets this key, so its value comes from a built-in default, false.
        assertEquals("false", environment.getProperty("artifactory.pg.schema.metrics.enabled"), "default of the constant");
        // A key in no source reads as null, not as an empty string.
        assertNull(environment.getProperty("artifactory.glue.none"));

        // metrics on: the bean whose other condition may be missing is made, the one that needs both is not
        assertEquals(1, program.context().getBeanNamesForType(WorkQueueMetricMonitorService.class).length);
        assertEquals(0, program.context().getBeanNamesForType(PgSchemaService.class).length);
    }
}
