/*
 * Starts one program for the whole class with the generic request rate limiter on, and calls its
 * service bean directly. One test fills a domain limit and overruns it, one checks that configs
 * are validated on save, and one checks that a suffix given twice still builds its limiter. The
 * program, its home and the service are static and shared by every test. Each test therefore
 * starts from the defaults left after the previous test's config was deleted.
 */
package org.talleto.throttling.generic.rrl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jfrog.metrics.model.Metric;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.config.ConfigurationException;
import org.talleto.download.RateLimiterException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.test.TestProgram;
import org.talleto.throtlling.generic.rrl.model.RequestRateLimitConfig;
import org.talleto.throtlling.generic.rrl.model.RequestRateLimiterSettings;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.talleto.throttling.rrl.metrics.RequestRateLimiterMetricProvider;

/**
 * The per-domain upstream request limiter of a program started with it on in blocking mode.
 */
class RequestRateLimiterServiceV2ImplTest {
    /**
     * Static, so JUnit creates one directory for the class; it serves as the home of the program
     * that lives across all tests.
     */
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static RequestRateLimiterServiceV2Impl rrl;

    @BeforeAll
    static void start() {
        // The properties are written into etc before the start, so the program reads the limiter
        // as enabled and in blocking mode when it starts; the refusals asserted below rely on
        // both.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.rrlGenericEnabled=true
                artifactory.rrlGenericIsBlockingModeEnabled=true
                """));
        // The cast fails in the start, before any test runs, if the bean is another
        // implementation.
        rrl = (RequestRateLimiterServiceV2Impl) program.bean(IRequestRateLimiterService.class);
    }

    @AfterAll
    static void stop() {
        // Still null when the start threw, and then there is nothing to close.
        if (program != null) {
            program.close();
        }
    }

    @AfterEach
    void backToTheDefaults() {
        // Tests save configs on the one shared program; deleting after each one brings the
        // defaults back for the next.
        rrl.deleteConfig();
    }

    @Test
    void requestsOverTheDomainLimitAreRefusedAndCounted() {
        // Five permits per 5000 ms for the suffix. The loop sends five GETs, three to repo and two
        // to cdn (written with a trailing slash), all matched by .example.test and all let
        // through.
        rrl.updateConfig(config(new RequestRateLimiterSettings("Example", ".example.test", 5, 5000, false)));
        rrl.getMetrics();
        for (int i = 0; i < 5; i++) {
            rrl.acquirePermit(i % 2 == 0 ? "repo.example.test" : "cdn.example.test/", false);
        }
        rrl.acquirePermit("repo.example.test", true); // HEAD is not counted for this domain
        // The sixth GET in the same window is refused.
        assertThrows(RateLimiterException.class, () -> rrl.acquirePermit("repo.example.test", false));
        // Hosts that match no setting are not limited, so all twenty requests pass.
        for (int i = 0; i < 20; i++) {
            rrl.acquirePermit("other.test", false);
        }
        Map<String, Number> metrics = program.bean(RequestRateLimiterMetricProvider.class).collect().stream()
                .filter(m -> ".example.test".equals(m.getLabels().get("domainSuffix")))
                .collect(Collectors.toMap(Metric::getName, Metric::getValue));
        // The refused request counts as a drop and not in the total: five passed and one was
        // dropped.
        assertEquals(Map.of("drop_count", 1L, "total_count", 5L), metrics);
    }

    @Test
    void configIsValidatedStoredAndDeletedBackToTheDefaults() {
        ConfigsService configs = program.bean(ConfigsService.class);
        // An empty set, a blank suffix, and 30 permits over 60000 ms (half a permit a second) are
        // all refused, and none of them is stored.
        assertThrows(ConfigurationException.class, () -> rrl.updateConfig(new RequestRateLimitConfig(Set.of())));
        assertThrows(ConfigurationException.class, () -> rrl.updateConfig(config(new RequestRateLimiterSettings("Blank", " ", 5, 1000, true))));
        assertThrows(ConfigurationException.class, () -> rrl.updateConfig(config(new RequestRateLimiterSettings("Slow", ".slow.test", 30, 60000, true))));
        assertNull(configs.getConfig(ConfigsServiceKey.ARTIFACTORY_REQUEST_RATE_LIMITER_V2));

        // 60 permits over 60000 ms is one a second, and this config is accepted.
        rrl.updateConfig(config(new RequestRateLimiterSettings("Example", ".example.test", 60, 60000, true)));
        assertTrue(configs.getConfig(ConfigsServiceKey.ARTIFACTORY_REQUEST_RATE_LIMITER_V2).contains(".example.test"));
        assertEquals(Set.of(".example.test"), rrl.getMetrics().keySet());
        rrl.deleteConfig();
        assertNull(configs.getConfig(ConfigsServiceKey.ARTIFACTORY_REQUEST_RATE_LIMITER_V2));
        // After deletion the defaults are back: seven settings, one of them for .docker.io.
        assertEquals(7, rrl.getConfig().rlSettings().size());
        assertTrue(rrl.getMetrics().containsKey(".docker.io"));
    }

    @Test
    void twoSettingsOfOneDomainSuffixStillBuildTheLimiters() {
        // Two settings share one suffix, each with two permits per 2000 ms. The third request in
        // the window is refused, so the limiter for the suffix is built and enforced.
        rrl.updateConfig(config(new RequestRateLimiterSettings("One", ".twice.test", 2, 2000, true),
                new RequestRateLimiterSettings("Two", ".twice.test", 2, 2000, false)));
        rrl.acquirePermit("a.twice.test", false);
        rrl.acquirePermit("a.twice.test", false);
        assertThrows(RateLimiterException.class, () -> rrl.acquirePermit("a.twice.test", false));
    }

    /**
     * Set.of throws on duplicate elements, so the settings passed here must differ from each
     * other.
     */
    private static RequestRateLimitConfig config(RequestRateLimiterSettings... settings) {
        return new RequestRateLimitConfig(Set.of(settings));
    }

    /**
     * Wraps the IOException so it can be thrown from inside the etc setup lambda.
     */
    private static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
