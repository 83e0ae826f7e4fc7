/*
 * Checks that the platform config service keeps the general UI settings and the system message on
 * the platform. It also checks that movePlatformResources lifts the matching keys out of a config
 * map into those settings and removes them from the map. Finally, a pending general config placed
 * in the PlatformConfigHolder singleton is applied by updatePlatformConfigIfNeeded, which leaves
 * the holder empty.
 */
package org.talleto.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.test.TestProgram;

class PlatformConfigServiceImplTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void uiSettingsAreKeptOnThePlatformAndMovedThereFromTheConfig() {
        PlatformConfigService service = program.bean(PlatformConfigService.class);
        service.updatePlatformGeneralConfig("dd-MM-yy", true, "old.png");
        service.updatePlatformSystemMessageConfig(true, "Hi", "#fff", "old message");
        assertEquals(new PlatformGeneralConfig("dd-MM-yy", true, "old.png"), service.getPlatformGeneralConfig());

        // A mutable HashMap copy is needed because movePlatformResources removes the keys it
        // moves, and a Map.of map would reject that removal.
        Map<String, Object> config = new HashMap<>(Map.of("logo", "new.png", "offlineMode", false,
                "systemMessageConfig", Map.of("title", "Maintenance", "message", "at noon")));
        // The returned count is 3 here. The system message keeps its enabled flag and color from
        // the earlier update and takes only the title and message from the map.
        assertEquals(3, service.movePlatformResources(config));
        assertEquals(Map.of("offlineMode", false), config, "moved keys leave the config");
        assertEquals(new PlatformGeneralConfig("dd-MM-yy", true, "new.png"), service.getPlatformGeneralConfig());
        assertEquals(new PlatformSystemMessageConfig(true, "Maintenance", "#fff", "at noon"),
                service.getPlatformSystemMessageConfig());

        // The holder is a process-wide singleton. The isEmpty check shows the pending entry was
        // consumed, and the date format check shows it was applied.
        PlatformConfigHolder.getInstance().addConfig("platform.config.general",
                PlatformGeneralConfig.builder().dateFormat("yyyy").build());
        service.updatePlatformConfigIfNeeded();
        assertTrue(PlatformConfigHolder.getInstance().isEmpty());
        assertEquals("yyyy", service.getPlatformGeneralConfig().getDateFormat());
    }
}
