/*
 * Starts the program with the guard job on a one-second cron and outbound header auditing switched
 * on, against a localhost upstream that answers every request with a 404 carrying an X-Shady-Proxy
 * header. Four remotes are created at start, and one is fetched through so its upstream's header
 * is seen. The single test then switches the trigger mode step by step and checks gauges, offline
 * flags and the blocking checks after each step. Offline flags set in one step stay set in the
 * next, so the order of the steps matters.
 */
package org.talleto.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig.Mode;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.NullRequestContext;
import org.talleto.storage.jobs.RemoteRepoOfflineGuardJob;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The remote repository offline guard: its job, run every second, takes remote repositories whose URL
 * or upstream headers match the triggers offline by mode (probe only counts, new only judges repositories
 * created after the mode began), and the checks that block creations, URL changes and going back online.
 */
class RemoteRepoOfflineGuardServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer upstream;
    static String base;
    static RemoteRepoOfflineGuardService guard;
    static InternalRepositoryService repositories;

    @BeforeAll
    static void start() throws IOException {
        upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same reply with no body (length -1) and the trigger header, so any
        // fetch through a remote pointing here sees that header.
        upstream.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("X-Shady-Proxy", "1");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        upstream.start();
        base = "http://localhost:" + upstream.getAddress().getPort();
        // Written before start: a guard cron that fires every second and outbound header auditing
        // switched on.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), String.join("\n",
                "artifactory.remoteRepoOfflineGuardCron=* * * * * ?",
                "artifactory.remoteRepoOutboundHeadersAuditEnabled=true", "")));
        guard = program.bean(RemoteRepoOfflineGuardService.class);
        repositories = program.bean(InternalRepositoryService.class);
        // g-url contains Bad-Mirror in mixed case against the upper-case trigger, g-white matches
        // too but is whitelisted, g-header has a clean URL but a header-sending upstream, and g-ok
        // matches nothing.
        create(remote("g-url", "/Bad-Mirror/a"), remote("g-header", "/h"), remote("g-white", "/bad-mirror/w"),
                remote("g-ok", "/ok"));
        // One request through g-header so its upstream headers are seen before any mode is set.
        repositories.remoteRepositoryByKey("g-header").getInfo(new NullRequestContext(RepoPathFactory.create("g-header", "x")));
    }

    @AfterAll
    static void stop() {
        program.close();
        upstream.stop(0);
    }

    static RemoteRepoConfig remote(String key, String path) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(RepoType.Npm);
        remote.getRepoTypeConfig().setUrl(base + path);
        return remote;
    }

    static void create(RemoteRepoConfig... remotes) {
        // The explicit type argument makes the list a List<RepoConfig> rather than a
        // List<RemoteRepoConfig>.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.<RepoConfig>of(remotes), false));
    }

    /**
     * Every step uses the same triggers: URL substring BAD-MIRROR, header X-Shady-Proxy, and
     * g-white exempt; only the mode changes.
     */
    static void triggers(Mode mode) {
        RemoteRepoOfflineTriggersConfig triggers = new RemoteRepoOfflineTriggersConfig();
        triggers.setMode(mode);
        triggers.setUrlSubstrings(Set.of("BAD-MIRROR"));
        triggers.setHeaderNames(Set.of("X-Shady-Proxy"));
        triggers.setWhitelistedRepoKeys(Set.of("g-white"));
        guard.updateTriggers(triggers);
    }

    static boolean offline(String key) {
        return repositories.getRemoteRepoConfigByKey(key).getRepoTypeConfig().isOffline();
    }

    static double gauge(String name) {
        // Reads a gauge's current value from the program's meter registry; get throws if no meter
        // has that name.
        return program.bean(MeterRegistry.class).get(name).gauge().value();
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void awaitTrue(BooleanSupplier condition) throws Exception {
        ManualJobRun.awaitRuns(program, RemoteRepoOfflineGuardJob.class, condition::getAsBoolean);
    }

    @Test
    void guardJobCountsInProbeModeJudgesOnlyNewReposInNewModeAndTakesMatchesOfflineInAllMode() throws Exception {
        triggers(Mode.PFW3_PROBE);
        // Probe mode counts 2, g-url by URL and g-header by header, with g-white exempt and g-ok
        // clean.
        awaitTrue(() -> gauge("remote.repo.offline.guard.probe.would.offline") == 2);
        assertFalse(offline("g-url") || offline("g-header"), "probe mode changes nothing");

        triggers(Mode.PFW3_NEW);
        // Created after new mode began, then fetched through so its upstream header is seen; new
        // mode judges only this repository.
        create(remote("g-new-header", "/h2"));
        repositories.remoteRepositoryByKey("g-new-header").getInfo(new NullRequestContext(
                RepoPathFactory.create("g-new-header", "x")));
        awaitTrue(() -> offline("g-new-header"));
        assertFalse(offline("g-header"), "created before the mode began");
        assertFalse(offline("g-url"), "in new mode only headers take repositories offline");
        // Create checks still match the URL substring in new mode, even though the job took no URL
        // match offline.
        assertTrue(guard.isCreateBlocked("g-new", base + "/bad-mirror/n"));

        triggers(Mode.PFW3_ALL);
        // All mode judges every repository by URL and header, so both older matches go offline,
        // matching BAD-MIRROR against Bad-Mirror regardless of case; the whitelist keeps g-white
        // online.
        awaitTrue(() -> offline("g-url") && offline("g-header"));
        assertFalse(offline("g-white"));
        assertFalse(offline("g-ok"));
        assertTrue(guard.isOfflinedByGuard("g-url"));
        // Three: g-url and g-header from this step plus g-new-header from new mode.
        assertEquals(3, gauge("remote.repo.offline.guard.offlined.repos"));
        // A guard-offlined repository stays blocked from going online while its upstream still
        // sends the trigger header.
        assertTrue(guard.isReonlineBlocked("g-header", base + "/h"), "its upstream still sends the header");
        assertFalse(guard.isReonlineBlocked("g-ok", base + "/ok"), "not taken offline by the guard");
        // Moving to a URL with the trigger substring is blocked even for a repository the guard
        // did not take offline; keeping the same URL is not.
        assertTrue(guard.isUpdateUrlBlocked("g-ok", base + "/ok", base + "/bad-mirror/ok"));
        assertFalse(guard.isUpdateUrlBlocked("g-ok", base + "/ok", base + "/ok"));

        // With the guard off no check blocks, even for a repository it took offline earlier.
        triggers(Mode.PFW3_OFF);
        assertFalse(guard.isCreateBlocked("g-new", base + "/bad-mirror/n"));
        assertFalse(guard.isReonlineBlocked("g-url", base + "/Bad-Mirror/a"));
    }
}
