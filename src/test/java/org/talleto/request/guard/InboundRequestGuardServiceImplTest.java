/*
 * Starts one program for the whole class, with the fallback mode set in the properties. It then
 * drives the inbound request guard through trigger updates, block decisions and reloads from the
 * config store. Requests are JDK proxies that give header names, case-insensitive header lookup, a
 * remote address and a fixed URI. Both tests share the program and the guard's state, so each sets
 * its own triggers before checking. The second test also shows that a rejected update leaves the
 * last stored trigger set in place.
 */
package org.talleto.request.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig;
import org.talleto.request.guard.model.InboundRequestGuardTriggersConfig.Mode;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.test.TestProgram;

class InboundRequestGuardServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static InboundRequestGuardService guard;
    /**
     * Mode read right after start, before any test stores triggers, so it reflects only the
     * properties fallback.
     */
    static Mode modeAtStart;

    @BeforeAll
    static void start() {
        // the mode when nothing is stored yet comes from the settings, read by the start hook
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.unsupported3pfwShDownstreamBlockedMode= pfw3_active \n"));
        guard = program.bean(InboundRequestGuardService.class);
        // The property value carries surrounding spaces and lower case, yet the first test expects
        // PFW3_ACTIVE, so the fallback read trims the value and ignores case.
        modeAtStart = guard.getInboundRequestGuardTriggersConfig().getMode();
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Header names come from the map's keys. getHeader matches a name ignoring case, as servlet
     * header lookup does. Any other call returns null.
     */
    static HttpServletRequest request(String remoteAddr, Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getHeaderNames" -> Collections.enumeration(headers.keySet());
                    case "getHeader" -> headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase((String) args[0]))
                            .map(Map.Entry::getValue).findFirst().orElse(null);
                    case "getRemoteAddr" -> remoteAddr;
                    case "getRequestURI" -> "/api/test";
                    default -> null;
                });
    }

    /**
     * Every trigger set carries the same header name and user-agent substring, so the tests differ
     * only by mode and address list.
     */
    static InboundRequestGuardTriggersConfig triggers(Mode mode, Set<String> ips) {
        InboundRequestGuardTriggersConfig config = new InboundRequestGuardTriggersConfig();
        config.setMode(mode);
        config.setHeaderNames(Set.of("X-Scanner-Id"));
        config.setUserAgentSubstrings(Set.of("EvilBot"));
        config.setIpAddresses(ips);
        return config;
    }

    @Test
    void activeTriggersBlockMatchingRequestsAndAreStored() {
        assertEquals(Mode.PFW3_ACTIVE, modeAtStart);
        // The range is given with surrounding spaces; the stored copy below shows they are
        // trimmed.
        guard.updateTriggers(triggers(Mode.PFW3_ACTIVE, Set.of(" 127.0.0.0/8 ")));

        assertTrue(guard.shouldBlock(request("::1", Map.of("x-scanner-id", "1"))));
        assertTrue(guard.shouldBlock(request("::1", Map.of("User-Agent", "Mozilla evilbot/2.0"))));
        assertTrue(guard.shouldBlock(request("127.0.0.1", Map.of())));
        assertTrue(guard.shouldBlock(request("::1", Map.of("X-Forwarded-For", "127.0.0.9, ::1"))));
        // A request that trips nothing passes, and a null request is not blocked and raises no
        // error.
        assertFalse(guard.shouldBlock(request("::1", Map.of("User-Agent", "curl/8"))));
        assertFalse(guard.shouldBlock(null));

        // The stored copy has the header name lower-cased and the range trimmed, so both are
        // normalised before saving.
        InboundRequestGuardTriggersConfig stored = program.bean(ConfigsService.class)
                .getConfig(ConfigsServiceKey.INBOUND_REQUEST_GUARD_TRIGGERS, InboundRequestGuardTriggersConfig.class);
        assertEquals(Set.of("x-scanner-id"), stored.getHeaderNames());
        assertEquals(Set.of("127.0.0.0/8"), stored.getIpAddresses());
    }

    @Test
    void probeAndOffLetMatchesThroughAndBadAddressesKeepTheStoredTriggers() {
        // In probe mode and in off mode a matching header gets through; off remains the stored
        // mode.
        guard.updateTriggers(triggers(Mode.PFW3_PROBE, Set.of()));
        assertFalse(guard.shouldBlock(request("::1", Map.of("X-Scanner-Id", "1"))));
        guard.updateTriggers(triggers(Mode.PFW3_OFF, Set.of()));
        assertFalse(guard.shouldBlock(request("::1", Map.of("X-Scanner-Id", "1"))));

        // An unparsable address rejects the whole update. The reload still finds PFW3_OFF, so
        // nothing of the bad set was stored.
        assertThrows(IllegalArgumentException.class,
                () -> guard.updateTriggers(triggers(Mode.PFW3_ACTIVE, Set.of("not-an-address"))));
        guard.reloadTriggersFromDb();
        assertEquals(Mode.PFW3_OFF, guard.getInboundRequestGuardTriggersConfig().getMode());

        // a trigger set stored by another node is taken on reload
        program.bean(ConfigsService.class).addOrUpdateConfig(ConfigsServiceKey.INBOUND_REQUEST_GUARD_TRIGGERS,
                triggers(Mode.PFW3_ACTIVE, Set.of()), System.currentTimeMillis());
        // The reload reads the active set written straight to the config store, and the header
        // match blocks again.
        guard.reloadTriggersFromDb();
        assertTrue(guard.shouldBlock(request("::1", Map.of("X-Scanner-Id", "1"))));
    }
}
