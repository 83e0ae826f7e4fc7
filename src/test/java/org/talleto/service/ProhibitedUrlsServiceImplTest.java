/*
 * Runs the program against an HTTP server on localhost whose reply body a test can swap at any
 * moment. The job is scheduled every second through a properties file written before start. The
 * handler counts every request, and the test waits on that counter to be sure the job has run
 * after a change before checking anything negative. One test walks through storing the list,
 * taking an npm remote offline, ignoring a body that does not parse, and reacting to a new list.
 */
package org.talleto.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.interceptor.modle.AllowedRemoteUrlsConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.storage.jobs.ProhibitedUrlsJob;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

/**
 * The allowed remote URLs job: fetched at start and every second from a list served on localhost, kept
 * in the config store, and remote repositories whose URL the list does not allow for their type taken offline.
 */
class ProhibitedUrlsServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer server;
    static String base;
    /**
     * The body the handler returns; the test thread writes it and the server thread reads it,
     * hence the atomic reference.
     */
    static final AtomicReference<String> served = new AtomicReference<>();
    /**
     * Count of answered requests; the test compares it before and after a change to know that
     * later fetches happened.
     */
    static final AtomicInteger fetches = new AtomicInteger();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/allowed.json", exchange -> {
            fetches.incrementAndGet();
            // served is set below before the program starts, so the first fetch already finds a
            // body.
            byte[] body = served.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // allowList reads base, so this call must come after base is set.
        served.set(allowList("maven"));
        // The properties file goes into the program's etc directory before start: the feature
        // switched on, the source pointing at this server, and a cron that fires every second.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), String.join("\n",
                "artifactory.enableRemoteProhibitedURLs=true",
                "artifactory.remoteProhibitedURLsSourceUrl=" + base + "/allowed.json",
                "artifactory.remoteProhibitedURLsCheckCron=* * * * * ?", "")));
    }

    @AfterAll
    static void stop() {
        program.close();
        server.stop(0);
    }

    static String allowList(String type) {
        // Example: allowList("maven") allows URLs under base + "/registry/" only for maven, with
        // no denied routes.
        return "{\"globallyAllowedUrls\":{\"" + base + "/registry/\":[\"" + type + "\"]},\"explicitlyDeniedUrlRoute\":{}}";
    }

    static RemoteRepoConfig remote(String key, RepoType type) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(type);
        // Every remote built here points below base + "/registry/", so the list's single entry
        // decides whether its type is allowed.
        remote.getRepoTypeConfig().setUrl(base + "/registry/" + key);
        return remote;
    }

    static boolean offline(String key) {
        // Reads the config back from the repository service, so it sees the offline flag the job
        // set rather than the object the test built.
        return program.bean(InternalRepositoryService.class).getRemoteRepoConfigByKey(key).getRepoTypeConfig().isOffline();
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void awaitTrue(BooleanSupplier condition) throws Exception {
        // Passes the condition and the job class to ManualJobRun.awaitRuns; the test calls this
        // wherever the job must have run until some state is reached.
        ManualJobRun.awaitRuns(program, ProhibitedUrlsJob.class, condition::getAsBoolean);
    }

    @Test
    void fetchedListIsStoredAndTakesDisallowedRemoteRepositoriesOffline() throws Exception {
        ProhibitedUrlsService service = program.bean(ProhibitedUrlsService.class);
        // The service has no list until a fetch succeeds, so this waits for that before reading
        // the stored copy.
        awaitTrue(() -> service.getAllowedRemoteUrlsConfig() != null);
        AllowedRemoteUrlsConfig stored = program.bean(ConfigsService.class)
                .getConfig(ConfigsServiceKey.PACKAGES_ALLOWED_REMOTE_URLS, AllowedRemoteUrlsConfig.class);
        assertEquals(Set.of("maven"), stored.getGloballyAllowedUrls().get(base + "/registry/"));

        // Three remotes are created as system in one bulk call: npm is missing from the list,
        // maven is in it, and generic is checked as a type that passes regardless.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(remote("npm-remote", RepoType.Npm),
                remote("maven-remote", RepoType.Maven), remote("generic-remote", RepoType.Generic)), false));
        awaitTrue(() -> offline("npm-remote"));
        // Waiting for at least two more fetches after npm went offline gives the job time to judge
        // maven and generic as well, so the negative checks below are not premature.
        int seen = fetches.get();
        awaitTrue(() -> fetches.get() > seen + 1);
        assertFalse(offline("maven-remote"));
        assertFalse(offline("generic-remote"), "generic repositories are always allowed");

        // A body that is not JSON still counts as a fetch, so two more fetches prove the job has
        // seen it at least once before the list in use is checked.
        served.set("not json");
        int broken = fetches.get();
        awaitTrue(() -> fetches.get() > broken + 1);
        assertEquals(Set.of("maven"), service.getAllowedRemoteUrlsConfig().getGloballyAllowedUrls().get(base + "/registry/"),
                "a list that does not parse keeps the one in use");

        // The new list allows npm and drops maven: npm-remote stays offline and maven-remote goes
        // offline.
        served.set(allowList("npm"));
        awaitTrue(() -> service.getAllowedRemoteUrlsConfig().getGloballyAllowedUrls().get(base + "/registry/")
                .contains("npm"));
        assertTrue(offline("npm-remote"), "repositories are only ever taken offline");
        awaitTrue(() -> offline("maven-remote"));
    }
}
