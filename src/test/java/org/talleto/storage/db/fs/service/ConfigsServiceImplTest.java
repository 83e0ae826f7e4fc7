/*
 * Starts one program and checks how ConfigsService stores named entries. Objects written under a
 * key are stored as JSON and read back into a given type, and text is stored unchanged. A backup
 * copies an entry under its name with .backup.<n> appended. Tests share the database, so each uses
 * its own key.
 */
package org.talleto.storage.db.fs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.test.TestProgram;

class ConfigsServiceImplTest {
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static ConfigsService configs;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        configs = program.bean(ConfigsService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Record with a string and a list, stored as JSON under the field names mode and permits.
     */
    public record Limits(String mode, List<Integer> permits) {
    }

    @Test
    void objectRoundTripsAsJsonAndIsReplacedOnUpdate() {
        // No test writes this key before this point, so the typed read gives null.
        assertNull(configs.getConfig(ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER, Limits.class));
        configs.addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER, new Limits("on", List.of(1, 2)), 1L);
        assertEquals(new Limits("on", List.of(1, 2)),
                configs.getConfig(ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER, Limits.class));
        // A second write replaces the entry; the raw text read by key name shows the JSON form,
        // here with an empty list.
        configs.addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER, new Limits("off", List.of()), 2L);
        assertEquals("{\"mode\":\"off\",\"permits\":[]}",
                configs.getConfig(ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER.getKeyName()));
    }

    @Test
    void textIsStoredAsItIs() {
        // A string is kept as it is, without JSON quotes, so 42 reads back as 42 and not as "42"
        // in quotes.
        configs.addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_EMPTY_FOLDER_SCAN_START_NODE_ID, "42", 1L);
        assertEquals("42", configs.getConfig(ConfigsServiceKey.ARTIFACTORY_EMPTY_FOLDER_SCAN_START_NODE_ID));
    }

    @Test
    void deleteRemovesAndBackupCopiesOnlyExistingEntries() {
        configs.addOrUpdateConfig("artifactory.config.xml", "<config/>", 1L);
        // Backup with 7 copies the entry to artifactory.config.xml.backup.7; for a name with no
        // entry it writes nothing.
        configs.backupConfig("artifactory.config.xml", 7L);
        configs.backupConfig("no.such.config", 7L);
        // Deleting the original leaves its backup copy in place.
        configs.deleteConfig("artifactory.config.xml");
        assertNull(configs.getConfig("artifactory.config.xml"));
        assertEquals("<config/>", configs.getConfig("artifactory.config.xml.backup.7"));
        assertNull(configs.getConfig("no.such.config.backup.7"));
    }
}
